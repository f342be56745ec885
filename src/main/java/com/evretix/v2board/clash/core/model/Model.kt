/*
 * The core's data as the app sees it: a proxy or group entry, a group with its current choice, the
 * list order, the tunnel mode and the override that can change it. Types are the core's names,
 * such as Shadowsocks for a node or Selector and URLTest for groups.
 */
package com.evretix.v2board.clash.core.model

import org.json.JSONObject

class Proxy(
    @JvmField val name: String,
    @JvmField val title: String?,
    @JvmField val subtitle: String?,
    @JvmField val type: String,
    @JvmField val delay: Int,
)

class ProxyGroup(val type: String, val proxies: List<Proxy>, val now: String)

enum class ProxySort { Default }

class TunnelState(val mode: Mode) {
    enum class Mode { Direct, Global, Rule, Script }
}

/** Keeps every field as the core returned it; mode is stored the way Clash writes it, such as rule. */
class ConfigurationOverride(private val fields: JSONObject) {
    var mode: TunnelState.Mode?
        get() = fields.optString("mode").takeIf { it.isNotEmpty() }?.let { TunnelState.Mode.valueOf(it.replaceFirstChar(Char::uppercaseChar)) }
        set(value) {
            fields.put("mode", value?.name?.lowercase())
        }

    override fun toString() = fields.toString()
}
