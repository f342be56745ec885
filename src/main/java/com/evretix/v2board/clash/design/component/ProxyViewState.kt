/*
 * What a proxy row shows: the proxy, its delay label (set by NodeRowUi.prepare) and whether it is
 * the group's current choice.
 */
package com.evretix.v2board.clash.design.component

import com.evretix.v2board.clash.core.model.Proxy

class ProxyViewState(@JvmField var proxy: Proxy, @JvmField var selected: Boolean) {
    @JvmField
    var delayText = ""
}
