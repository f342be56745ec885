/*
 * Answers the UI's core questions from the core Bridge, which runs in the app's process: groups,
 * the tunnel mode, delay checks, selections and overrides. A selection that the core accepts is
 * also saved for the active profile.
 */
package com.evretix.v2board.clash.service

import android.content.Context
import com.evretix.v2board.clash.core.Clash
import com.evretix.v2board.clash.core.bridge.Bridge
import com.evretix.v2board.clash.core.model.ConfigurationOverride
import com.evretix.v2board.clash.core.model.Proxy
import com.evretix.v2board.clash.core.model.ProxyGroup
import com.evretix.v2board.clash.core.model.ProxySort
import com.evretix.v2board.clash.core.model.TunnelState
import com.evretix.v2board.clash.service.data.Selection
import com.evretix.v2board.clash.service.data.SelectionDao
import com.evretix.v2board.clash.service.remote.IClashManager
import org.json.JSONArray
import org.json.JSONObject

class ClashManager(private val context: Context) : IClashManager {
    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        JSONArray(Bridge.nativeQueryGroupNames(excludeNotSelectable)).let { names -> List(names.length()) { names.getString(it) } }

    // The core keeps its own order, which is the only sort the app asks for.
    override fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup {
        val group = JSONObject(Bridge.nativeQueryGroup(name))
        val proxies = group.getJSONArray("proxies")
        return ProxyGroup(group.getString("type"), List(proxies.length()) {
            proxies.getJSONObject(it).run { Proxy(getString("name"), getString("title"), getString("subtitle"), getString("type"), getInt("delay")) }
        }, group.getString("now"))
    }

    override fun queryTunnelState() = TunnelState(TunnelState.Mode.valueOf(Bridge.nativeQueryTunnelState()))

    override suspend fun healthCheck(group: String) = Bridge.nativeHealthCheck(group)

    override fun patchSelector(group: String, name: String): Boolean {
        val active = ServiceStore(context).activeProfile
        val patched = Bridge.nativePatchSelector(group, name)
        if (patched && active != null) SelectionDao(context).setSelected(Selection(active, group, name))
        return patched
    }

    override fun queryOverride(slot: Clash.OverrideSlot) = ConfigurationOverride(JSONObject(Bridge.nativeReadOverride(slot.ordinal)))

    override fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) =
        Bridge.nativeWriteOverride(slot.ordinal, configuration.toString())
}
