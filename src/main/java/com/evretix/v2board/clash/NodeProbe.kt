/*
 * Measures proxy latency on a three-thread pool and caches one result per node name for the UI to
 * redraw from. Each start call marks the name as testing, schedules a 30-second timeout on the
 * main looper, and then follows group selections down to a leaf node before it records a delay. A
 * fresh ticket per request lets the timeout, success and fail paths all ignore a probe that a
 * newer one for the same name has replaced.
 */
package com.evretix.v2board.clash

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.evretix.v2board.clash.core.model.Proxy
import com.evretix.v2board.clash.core.model.ProxySort
import com.evretix.v2board.clash.design.component.ProxyViewState
import com.evretix.v2board.clash.design.dialog.runBlocking
import com.evretix.v2board.clash.design.dialog.withClash
import com.evretix.v2board.clash.service.remote.IClashManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * 节点测速：测试中记 -1，超时或失败记 65535，成功记真实 delay。
 * 按节点名缓存结果；策略组沿当前选中节点 (now) 解析到叶子节点再测。
 */
object NodeProbe {

    internal val results = ConcurrentHashMap<String, Int>()

    /**
     * Holds the ticket of the newest probe per name, always compared by identity.
     */
    internal val requests = ConcurrentHashMap<String, Any>()
    internal val workers = Executors.newFixedThreadPool(3)
    internal val ui = Handler(Looper.getMainLooper())

    /** 有缓存结果时返回缓存值，否则返回 fallback（超过 32767 时视为 0） */
    @JvmStatic
    fun delay(name: String, fallback: Int): Int {
        val r = results[name]
        // With no cached entry, delay("a", 40000) returns 0 and delay("a", 120) returns 120; a
        // cached -1 is returned as is.
        return if (r == null) (if (fallback > 32767) 0 else fallback) else r
    }

    @JvmStatic
    fun start(context: Context, name: String, state: ProxyViewState?, view: View) {
        start(context, name, state, view, quiet = false)
    }

    /** @param quiet true 时超时不 Toast */
    @JvmStatic
    fun start(
        context: Context,
        name: String,
        state: ProxyViewState?,
        view: View,
        quiet: Boolean
    ) {
        // put returns the previous value, so a name already at -1 is treated as in flight and the
        // call does nothing.
        if (results.put(name, -1) == -1) {
            return
        }

        val ticket = Any()
        requests[name] = ticket
        view.invalidate()

        workers.execute {
            // The timeout is scheduled when the worker starts the job; replace only turns -1 into
            // 65535, so a result already stored is kept.
            ui.postDelayed({
                if (requests[name] !== ticket) {
                    return@postDelayed
                }

                if (results.replace(name, -1, 65535)) {
                    view.invalidate()
                    if (!quiet) {
                        Toast.makeText(context, "节点测试超时", Toast.LENGTH_SHORT).show()
                    }
                }
            }, 30_000L)

            runCatching {
                runBlocking {
                    withClash {
                        var cur = name
                        var delay = 65535
                        val seen = HashSet<String>()
                        // seen stops selection cycles: if group A selects B and B selects A, the
                        // loop ends on revisiting A and 65535 stays.
                        while (seen.add(cur)) {
                            val proxy = find(this@withClash, cur)
                                ?: break
                            // healthCheck runs for every name on the path, groups included, before
                            // the leaf delay is read.
                            healthCheck(cur)
                            if (proxy.isGroup) {
                                val next = queryProxyGroup(cur, ProxySort.Default).now
                                if (next.isNullOrEmpty()) {
                                    break
                                }
                                cur = next
                                continue
                            }
                            val leaf = find(this@withClash, cur)
                            // Only delays from 1 to 32767 count; 0 or larger values leave the
                            // failure value.
                            if (leaf != null && leaf.delay > 0 && leaf.delay < 32768) {
                                delay = leaf.delay
                            }
                            break
                        }
                        if (requests[name] === ticket) {
                            results[name] = delay
                            ui.post { view.invalidate() }
                        }
                    }
                }
            }.getOrElse { fail(name, view, ticket) }
        }
    }

    /**
     * GLOBAL is searched first, then every group in order; the first proxy with a matching name
     * wins.
     */
    internal fun find(manager: IClashManager, name: String): Proxy? {
        val global = manager.queryProxyGroup("GLOBAL", ProxySort.Default)
        global.proxies.firstOrNull { name == it.name }?.let { return it }

        for (groupName in manager.queryProxyGroupNames(false)) {
            val group = manager.queryProxyGroup(groupName, ProxySort.Default)
            group.proxies.firstOrNull { name == it.name }?.let { return it }
        }

        return null
    }

    internal val Proxy.isGroup: Boolean
        get() {
            // Any type outside these five names is treated as a leaf node.
            val t = type.toString()
            return t == "Selector" ||
                t == "URLTest" ||
                t == "Fallback" ||
                t == "LoadBalance" ||
                t == "Relay"
        }

    internal fun fail(name: String, view: View, ticket: Any?) {
        if (requests[name] !== ticket) {
            return
        }
        results[name] = 65535
        ui.post { view.invalidate() }
    }
}
