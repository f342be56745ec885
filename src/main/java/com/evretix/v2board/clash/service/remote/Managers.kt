/*
 * What the UI asks of the core and of the profiles. ClashManager and ProfileManager implement them
 * in the app's own process.
 */
package com.evretix.v2board.clash.service.remote

import com.evretix.v2board.clash.core.Clash
import com.evretix.v2board.clash.core.model.ConfigurationOverride
import com.evretix.v2board.clash.core.model.ProxyGroup
import com.evretix.v2board.clash.core.model.ProxySort
import com.evretix.v2board.clash.core.model.TunnelState
import com.evretix.v2board.clash.service.model.Profile
import java.util.UUID

interface IClashManager {
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup
    fun queryTunnelState(): TunnelState
    suspend fun healthCheck(group: String)
    fun patchSelector(group: String, name: String): Boolean
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
}

interface IProfileManager {
    fun queryActive(): Profile?
    fun update(uuid: UUID)
}
