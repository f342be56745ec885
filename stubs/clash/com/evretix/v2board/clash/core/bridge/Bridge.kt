/*
 * Stand-in for the Clash core, a Go library that the app reaches through JNI. It does the core's
 * part of what the app calls, in the app's process: loads config.yaml (parsed with SnakeYAML) into
 * proxies and groups with GLOBAL holding them all, keeps the selectors' choices until the next
 * load, the two override slots (0 persist, 1 session) and the tunnel mode, measures a node's delay
 * by a TCP connect to its server and port, and downloads and checks a subscription. It carries no
 * traffic.
 */
package com.evretix.v2board.clash.core.bridge

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml

object Bridge {
    /** Told each fetch status as JSON, then completed once with null or the error. */
    interface FetchCallback {
        fun report(status: String)
        fun complete(error: String?)
    }

    /** A proxy has a server and port; a group has members instead. */
    private class Node(val name: String, val type: String, val server: String?, val port: Int, val members: List<String>?)

    private val types = mapOf("select" to "Selector", "url-test" to "URLTest", "fallback" to "Fallback",
        "load-balance" to "LoadBalance", "relay" to "Relay", "ss" to "Shadowsocks", "socks5" to "Socks5")
    @Volatile
    private var nodes = mapOf("GLOBAL" to Node("GLOBAL", "Selector", null, 0, emptyList()))
    @Volatile
    private var mode = "rule"
    private val selections = ConcurrentHashMap<String, String>()
    private val delays = ConcurrentHashMap<String, Int>()
    private val overrides = arrayOf("{}", "{}")

    private fun parse(text: String): Map<*, *> =
        (Yaml().load<Any?>(text) as? Map<*, *>)?.takeIf { it["proxies"] is List<*> } ?: throw IOException("Invalid configuration")

    private fun type(value: Any?) = value.toString().let { types[it] ?: it.replaceFirstChar(Char::uppercaseChar) }

    fun nativeLoad(completable: CompletableDeferred<Unit>, path: String) {
        try {
            val config = parse(File(path, "config.yaml").readText())
            val loaded = linkedMapOf("DIRECT" to Node("DIRECT", "Direct", null, 0, null), "REJECT" to Node("REJECT", "Reject", null, 0, null))
            (config["proxies"] as List<*>).map { it as Map<*, *> }.forEach {
                loaded[it["name"].toString()] = Node(it["name"].toString(), type(it["type"]), it["server"]?.toString(), (it["port"] as? Number)?.toInt() ?: 0, null)
            }
            (config["proxy-groups"] as? List<*> ?: emptyList<Any>()).map { it as Map<*, *> }.forEach {
                loaded[it["name"].toString()] = Node(it["name"].toString(), type(it["type"]), null, 0, (it["proxies"] as List<*>).map(Any?::toString))
            }
            loaded["GLOBAL"] = Node("GLOBAL", "Selector", null, 0, loaded.keys.toList())
            nodes = loaded
            selections.clear()
            mode = config["mode"]?.toString() ?: "rule"
            completable.complete(Unit)
        } catch (error: Exception) {
            completable.completeExceptionally(error)
        }
    }

    fun nativeQueryGroupNames(excludeNotSelectable: Boolean): String = JSONArray(nodes.values.filter {
        it.members != null && it.name != "GLOBAL" && (!excludeNotSelectable || it.type == "Selector")
    }.map { it.name }).toString()

    /** A selector's choice, or else the fastest member that answered, or else its first member. */
    private fun now(group: Node): String = (if (group.type == "Selector") selections[group.name]?.takeIf { it in group.members!! }
        else group.members!!.minByOrNull { delays[it]?.takeIf { delay -> delay in 1..32767 } ?: Int.MAX_VALUE }) ?: group.members!!.firstOrNull() ?: ""

    fun nativeQueryGroup(name: String): String {
        val group = nodes[name]?.takeIf { it.members != null } ?: throw IllegalArgumentException("No such group")
        val proxies = JSONArray()
        group.members!!.mapNotNull { nodes[it] }.forEach {
            proxies.put(JSONObject().put("name", it.name).put("title", it.name).put("subtitle", it.type).put("type", it.type).put("delay", delays[it.name] ?: 0))
        }
        return JSONObject().put("type", group.type).put("now", now(group)).put("proxies", proxies).toString()
    }

    /** The session override's mode, else the persisted one's, else the profile's; for example Rule. */
    fun nativeQueryTunnelState(): String = (overrides.reversed().map { JSONObject(it).optString("mode") }.firstOrNull { it.isNotEmpty() } ?: mode)
        .lowercase().replaceFirstChar(Char::uppercaseChar)

    /** Checks the node, or each proxy of the group: 65535 when the connect fails. */
    fun nativeHealthCheck(name: String) {
        val node = nodes[name] ?: return
        (node.members ?: listOf(name)).mapNotNull { nodes[it] }.filter { it.server != null }.forEach {
            val start = System.nanoTime()
            delays[it.name] = try {
                Socket().use { socket -> socket.connect(InetSocketAddress(it.server, it.port), 5_000) }
                maxOf(1, ((System.nanoTime() - start) / 1_000_000).toInt())
            } catch (error: IOException) {
                65535
            }
        }
    }

    fun nativePatchSelector(group: String, name: String): Boolean {
        val target = nodes[group]?.takeIf { it.type == "Selector" && name in it.members!! } ?: return false
        selections[target.name] = name
        return true
    }

    fun nativeReadOverride(slot: Int): String = overrides[slot]

    fun nativeWriteOverride(slot: Int, content: String) {
        overrides[slot] = JSONObject(content).toString()
    }

    /** Downloads url, checks that it is a profile with proxies, then saves it as path/config.yaml. */
    fun nativeFetchAndValid(callback: FetchCallback, path: String, url: String) {
        fun status(action: String) = JSONObject().put("action", action).put("args", JSONArray().put(url)).put("progress", -1).put("max", -1).toString()
        try {
            callback.report(status("FetchConfiguration"))
            val text = URL(url).openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }
                .getInputStream().use { String(it.readBytes(), Charsets.UTF_8) }
            callback.report(status("Verifying"))
            parse(text)
            File(path, "config.yaml").writeText(text)
            callback.complete(null)
        } catch (error: Exception) {
            callback.complete(error.toString())
        }
    }
}
