/*
 * Builds a full-screen server picker in code on top of an Activity, lists the proxies of one proxy
 * group and lets the user select one, change the tunnel mode, or measure delays. The public
 * show/destroy pair registers one picker per activity; show builds the views with create() and
 * then runs load(). Core calls go through clash/profile on a two-thread pool, and every result
 * comes back to the main thread through ui.post and is dropped once alive() is false. The refresh,
 * allTests, modeButton and selecting flags double as busy guards, so a load, a batch test, a mode
 * change and a selection never overlap with themselves. Delay results live in NodeProbe.results
 * and rows repaint from them when invalidated.
 */
package com.evretix.v2board.clash

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.evretix.v2board.clash.core.Clash
import com.evretix.v2board.clash.core.model.Proxy
import com.evretix.v2board.clash.core.model.ProxySort
import com.evretix.v2board.clash.core.model.TunnelState
import com.evretix.v2board.clash.design.dialog.runBlocking
import com.evretix.v2board.clash.design.dialog.withClash
import com.evretix.v2board.clash.design.dialog.withProfile
import com.evretix.v2board.clash.service.model.Profile
import com.evretix.v2board.clash.service.remote.IClashManager
import com.evretix.v2board.clash.service.remote.IProfileManager

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The constructor is private, so every instance comes from show() and is registered in pages,
 * which lets destroy() find and shut down the instance that belongs to a given activity.
 */
class NodePicker private constructor(private val activity: Activity) {
    companion object {
        /**
         * WeakHashMap keys are held weakly, so a registered picker does not keep its finished
         * activity reachable.
         */
        private val pages = WeakHashMap<Activity, NodePicker>()

        @JvmStatic
        fun show(activity: Activity) { activity.runOnUiThread { NodePicker(activity).also { pages[activity] = it }.create().load(false) } }

        @JvmStatic
        fun destroy(activity: Activity) {
            // Shutdown order matters: closed makes every pending alive() check fail, shutdownNow
            // interrupts worker polling such as the loop in changeMode, and removing the handler
            // callbacks drops any result still queued for the main thread before the current
            // selection is reported to NodeRuntime.
            pages.remove(activity)?.let {
                it.closed = true
                it.work.shutdownNow()
                it.ui.removeCallbacksAndMessages(null)
                NodeRuntime.pickerClosed(it.selected)
            }
        }
    }

    private val ui = Handler(Looper.getMainLooper())
    private val work: ExecutorService = Executors.newFixedThreadPool(2)
    private val nodes = ArrayList<Proxy>()
    private val chinese = Locale.getDefault().language.startsWith("zh")
    /**
     * Fallback brand color, kept whenever brand-native.json is missing or unreadable in create().
     */
    private var primary = 0xff5b91dc.toInt()
    /**
     * group and selected stay empty until the first successful load(); select() and changeMode()
     * read them from worker threads.
     */
    private var group = ""
    private var selected = ""
    private var mode = TunnelState.Mode.Rule
    /**
     * Written by destroy() and read through alive(), both from queued main-thread work and from
     * the guards at the start of each action.
     */
    @Volatile
    private var closed = false
    /**
     * Main-thread flags: selecting blocks a second tap while a selection is pending, and
     * batchTesting marks a Test all run until every node has a result.
     */
    private var selecting = false
    private var batchTesting = false
    private lateinit var list: ListView
    private lateinit var adapter: BaseAdapter
    private lateinit var empty: TextView
    private lateinit var refresh: Button
    private lateinit var allTests: Button
    private lateinit var modeButton: Button
    private fun text(zh: String, en: String) = if (chinese) zh else en
    /**
     * Converts dp to pixels with rounding, for example 52 dp at density 2.75 gives
     * Math.round(143.0) = 143 px.
     */
    private fun dp(value: Float) = Math.round(value * activity.resources.displayMetrics.density)
    private fun alive() = !closed && !activity.isFinishing
    private fun background(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius.toFloat()).toFloat() }

    @Suppress("DEPRECATION")
    private fun create(): NodePicker {
        // Any failure while reading or parsing the brand file, or an invalid color string, is
        // swallowed and leaves primary at its default.
        runCatching {
            val brand = JSONObject(activity.assets.open("brand-native.json").use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count == -1) break
                        output.write(buffer, 0, count)
                    }
                    output.toString("UTF-8")
                }
            })
            primary = Color.parseColor(brand.getString("primary"))
        }
        // Both setters are looked up reflectively inside runCatching, so when the lookup or the
        // call throws the window colors simply stay as they were.
        runCatching {
            activity.window.javaClass.getMethod("setStatusBarColor", Int::class.javaPrimitiveType).invoke(activity.window, primary)
            activity.window.javaClass.getMethod("setNavigationBarColor", Int::class.javaPrimitiveType).invoke(activity.window, Color.WHITE)
        }
        // Where Window has no such method the lookup throws and the call is skipped.
        runCatching { Window::class.java.getMethod("setDecorFitsSystemWindows", Boolean::class.javaPrimitiveType).invoke(activity.window, true) }
        // Dark navigation bar icons over the white navigation bar.
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // Lets the root pad itself for the system bars so the header sits below the status
            // bar.
            fitsSystemWindows = true
        }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(primary)
            addView(Button(activity).apply {
                this.text = "‹"; textSize = 30f; setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { activity.finish() }
            }, LinearLayout.LayoutParams(dp(52f), dp(56f)))
            addView(TextView(activity).apply {
                text = this@NodePicker.text("选择节点", "Servers"); setTextColor(Color.WHITE); textSize = 20f; setTypeface(null, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            allTests = Button(activity).apply {
                id = android.R.id.button3
                text = this@NodePicker.text("全部测速", "Test all"); isAllCaps = false; textSize = 13f
                setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT)
                // Starts disabled; only a successful load() enables it, so a batch test never
                // starts before nodes has been filled.
                setPadding(0, 0, 0, 0); isEnabled = false; setOnClickListener { testAll() }
            }
            addView(allTests, LinearLayout.LayoutParams(dp(82f), dp(48f)))
            modeButton = Button(activity).apply {
                id = android.R.id.text2
                isAllCaps = false; textSize = 13f; setTextColor(Color.WHITE)
                setBackgroundColor(Color.TRANSPARENT); setPadding(0, 0, 0, 0)
                // Enabled once the current tunnel mode has been loaded.
                isEnabled = false; setOnClickListener { showModes() }
            }
            addView(modeButton, LinearLayout.LayoutParams(dp(78f), dp(48f)))
            // modeButton is already assigned here, so this shows the default Rule label until
            // load() reports the real mode.
            updateMode()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56f)))

        val content = FrameLayout(activity)
        list = ListView(activity).apply {
            id = android.R.id.list; divider = ColorDrawable(0xffeeeeee.toInt())
            dividerHeight = dp(1f); selector = ColorDrawable(Color.TRANSPARENT)
        }
        content.addView(list, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        empty = TextView(activity).apply {
            gravity = Gravity.CENTER; textSize = 16f; setTextColor(Color.GRAY)
            text = this@NodePicker.text("暂无线路，请点击刷新", "No servers. Tap refresh.")
        }
        content.addView(empty, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // With emptyView set, ListView swaps in the empty text whenever the adapter count is zero.
        list.emptyView = empty
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(LinearLayout(activity).apply {
            setPadding(dp(16f), dp(12f), dp(16f), dp(14f))
            refresh = Button(activity).apply {
                id = android.R.id.button1; text = this@NodePicker.text("刷新线路", "Refresh servers"); textSize = 16f
                setTextColor(Color.WHITE); isAllCaps = false; background = this@NodePicker.background(primary, 10)
                setOnClickListener { load(true) }
            }
            addView(refresh, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48f)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        adapter = object : BaseAdapter() {
            override fun getCount() = nodes.size
            override fun getItem(position: Int): Any = nodes[position]
            override fun getItemId(position: Int) = position.toLong()
            // Recycles a previous Row when the list offers one; bind() resets all of its state, so
            // reuse never leaks the old node's mark or delay.
            override fun getView(position: Int, view: View?, parent: ViewGroup?) =
                ((view as? Row) ?: Row()).also { it.bind(nodes[position]) }
        }
        list.adapter = adapter
        activity.setContentView(root)
        return this
    }

    /**
     * Callers run these on the work pool and cast the returned value to whatever type their action
     * produced; a thrown error reaches the caller's runCatching.
     */
    private fun clash(action: suspend (IClashManager) -> Any?) = runBlocking { withClash(block = action) }
    private fun profile(action: suspend (IProfileManager) -> Any?) = runBlocking { withProfile(block = action) }
    private fun refreshProfile() = profile {
        val active = it.queryActive() ?: error("No active profile")
        // Profiles of type File are not updated; every other type is updated by uuid, and having
        // no active profile fails the whole load.
        if (active.type != Profile.Type.File) it.update(active.uuid)
        Unit
    }

    private fun load(refresh: Boolean) {
        // refresh.isEnabled serves as the busy flag: it is false while a load or a batch test
        // runs, so a second load is refused until one of them finishes.
        if (!alive() || !this.refresh.isEnabled) return
        allTests.isEnabled = false; this.refresh.isEnabled = false
        this.refresh.text = text("刷新中…", "Refreshing…")
        work.execute {
            runCatching {
                // A manual refresh updates the profile first and clears all stored delays, so rows
                // fall back to their untested state.
                if (refresh) { refreshProfile(); NodeProbe.results.clear() }
                clash {
                    val names = it.queryProxyGroupNames(true)
                    val saved = activity.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("picker_group", "")
                    // Prefers the group saved by select() if it still exists, otherwise the first
                    // group, otherwise GLOBAL; for example saved Proxy with names [Auto, Select]
                    // picks Auto.
                    val current = if (saved in names) saved!! else names.firstOrNull() ?: "GLOBAL"
                    val group = it.queryProxyGroup(current, ProxySort.Default)
                    val mode = it.queryTunnelState().mode
                    // Positions are fixed for the main-thread reader: 0 group name, 1 selected
                    // node, 2 a copy of the proxies, 3 mode; in Global mode the selection is read
                    // from GLOBAL rather than from the chosen group.
                    arrayOf(
                        current,
                        if (mode == TunnelState.Mode.Global) it.queryProxyGroup("GLOBAL", ProxySort.Default).now else group.now,
                        ArrayList(group.proxies),
                        mode,
                    )
                } as Array<*>
            }.onSuccess { value ->
                ui.post {
                    if (!alive()) return@post
                    // Overwrites state only on the main thread, after checking the picker is still
                    // open.
                    group = value[0] as String; selected = value[1] as String
                    mode = value[3] as TunnelState.Mode; updateMode(); modeButton.isEnabled = true
                    allTests.isEnabled = true
                    @Suppress("UNCHECKED_CAST")
                    nodes.clear(); nodes.addAll(value[2] as List<Proxy>); adapter.notifyDataSetChanged()
                    this.refresh.isEnabled = true; this.refresh.text = text("刷新线路", "Refresh servers")
                    // refresh was re-enabled just above, which testAll() requires, so a manual
                    // refresh flows straight into a full delay test.
                    if (refresh) testAll()
                }
            }.onFailure { error ->
                Log.w("NodePicker", "Node refresh failed: ${error.javaClass.simpleName}")
                ui.post {
                    if (!alive()) return@post
                    // The previous list stays on screen after a failure, so Test all stays usable
                    // only if earlier nodes are present.
                    allTests.isEnabled = nodes.isNotEmpty()
                    this.refresh.isEnabled = true; this.refresh.text = text("刷新线路", "Refresh servers")
                    empty.text = text("线路读取失败，请点击刷新", "Could not load servers. Tap refresh.")
                    Toast.makeText(
                        activity,
                        text("刷新线路失败，请重试", "Refresh failed. Please retry."),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    /**
     * Rule and any other mode share the Rule label.
     */
    private fun modeName(value: TunnelState.Mode) = when (value) {
        TunnelState.Mode.Global -> text("全局", "Global")
        TunnelState.Mode.Direct -> text("直连", "Direct")
        TunnelState.Mode.Script -> text("脚本", "Script")
        else -> text("规则", "Rule")
    }
    private fun updateMode() { if (::modeButton.isInitialized) modeButton.text = "${modeName(mode)} ▾" }
    private fun showModes() {
        PopupMenu(activity, modeButton).apply {
            // Script is not offered, and each item id is its index in values, which is how the
            // click maps back to a mode.
            val values = arrayOf(TunnelState.Mode.Rule, TunnelState.Mode.Global, TunnelState.Mode.Direct)
            values.forEachIndexed { index, value ->
                menu.add(0, index, index, modeName(value)).apply {
                    isCheckable = true
                    isChecked = mode == value
                }
            }
            setOnMenuItemClickListener { item ->
                changeMode(values[item.itemId])
                true
            }
        }.show()
    }

    /**
     * A disabled modeButton marks a change in progress, so a second change is refused until this
     * one reports back.
     */
    private fun changeMode(value: TunnelState.Mode) {
        if (!alive() || !modeButton.isEnabled) return
        modeButton.isEnabled = false
        work.execute {
            runCatching {
                clash {
                    // Before switching to Global the current node is selected in GLOBAL so traffic
                    // keeps using it; a false result throws and is reported as a failed change.
                    if (value == TunnelState.Mode.Global && selected.isNotEmpty())
                        check(it.patchSelector("GLOBAL", selected)) { "Global selection failed" }
                    // The new mode is written into the session override, keeping the other
                    // override fields as queried.
                    val patch = it.queryOverride(Clash.OverrideSlot.Session).apply { mode = value }
                    it.patchOverride(Clash.OverrideSlot.Session, patch)
                    it.queryProxyGroupNames(false)
                    var current = it.queryTunnelState().mode
                    // Polls every 100 ms for up to 8 seconds until the core reports the requested
                    // mode; an interrupt, such as from shutdownNow in destroy(), restores the flag
                    // and stops waiting.
                    val expires = SystemClock.elapsedRealtime() + 8_000
                    while (current != value && SystemClock.elapsedRealtime() < expires) {
                        try {
                            Thread.sleep(100)
                        } catch (_: InterruptedException) {
                            Thread.currentThread().interrupt()
                            break
                        }
                        current = it.queryTunnelState().mode
                    }
                    // Returns the last observed mode, which may still differ from the request
                    // after a timeout.
                    current
                } as TunnelState.Mode
            }.onSuccess { confirmed ->
                ui.post {
                    if (!alive()) return@post
                    // The button always shows the mode the core confirmed, and a mismatch with the
                    // request is reported with a toast.
                    mode = confirmed; updateMode(); modeButton.isEnabled = true
                    if (confirmed != value)
                        Toast.makeText(activity, text("模式切换失败", "Could not change mode."), Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                ui.post {
                    if (!alive()) return@post
                    modeButton.isEnabled = true
                    Toast.makeText(activity, text("模式切换失败", "Could not change mode."), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun updateTests() {
        if (!alive()) return
        // Invalidating visible rows makes each Row re-read its delay through renderStatus().
        for (index in 0 until list.childCount) list.getChildAt(index).invalidate()
        // The batch ends only when every node has a stored result that is zero or more; a missing
        // or negative entry keeps it running.
        if (batchTesting && nodes.all { NodeProbe.results[it.name]?.let { value -> value >= 0 } == true }) {
            batchTesting = false; allTests.isEnabled = true
            refresh.isEnabled = true; refresh.text = text("刷新线路", "Refresh servers")
        }
    }

    private fun testAll() {
        // Refused while a load is running, since load() disables refresh too.
        if (!alive() || nodes.isEmpty() || batchTesting || !refresh.isEnabled) return
        batchTesting = true; allTests.isEnabled = false
        refresh.isEnabled = false; refresh.text = text("测试中…", "Testing…")
        // Probe progress arrives through invalidate() on this view.
        val completion = object : View(activity) {
            // Each invalidate() posts updateTests() to the main thread, so progress is checked
            // there no matter which thread triggers it.
            override fun invalidate() { super.invalidate(); ui.post { updateTests() } }
        }
        nodes.forEach { NodeProbe.start(activity, it.name, null, completion, true) }
        // Repaints the rows at once, and ends the batch right away if every node already has a
        // non-negative result.
        updateTests()
    }

    private fun select(node: Proxy) {
        if (!alive() || selecting) return
        selecting = true
        work.execute {
            runCatching {
                clash {
                    // In Global mode the choice must land in GLOBAL, otherwise in the group loaded
                    // by load().
                    val target = if (it.queryTunnelState().mode == TunnelState.Mode.Global) "GLOBAL" else group
                    // Counts as saved only if the patch succeeds and reading the group back shows
                    // the node as its current selection.
                    val saved = it.patchSelector(target, node.name) &&
                        it.queryProxyGroup(target, ProxySort.Default).now == node.name
                    // Also mirrors the choice into the loaded group so switching back to Rule
                    // keeps it; only the GLOBAL result decides saved.
                    if (saved && target != group) it.patchSelector(group, node.name)
                    saved
                } as Boolean
            }.onSuccess { saved ->
                ui.post {
                    if (!alive()) return@post
                    selecting = false
                    if (!saved) {
                        Toast.makeText(activity, text("节点选择失败，请重试", "Could not select server."), Toast.LENGTH_SHORT).show()
                        return@post
                    }
                    selected = node.name
                    // Stores the group for the next load() and the node name, then reports the
                    // selection to NodeRuntime and closes the screen.
                    activity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                        .putString("picker_group", group).putString("selected_node_name", selected).apply()
                    NodeRuntime.pickerClosed(selected)
                    activity.finish()
                }
            }.onFailure {
                ui.post {
                    if (!alive()) return@post
                    selecting = false
                    Toast.makeText(activity, text("节点选择失败，请重试", "Could not select server."), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private inner class Row : LinearLayout(activity) {
        private var proxy: Proxy? = null
        /**
         * Last rendered delay, so renderStatus() skips repeated redraws of an unchanged value;
         * bind() resets it so a recycled row always redraws.
         */
        private var previous = Int.MIN_VALUE
        private val tick = TextView(activity).apply { textSize = 19f; setTextColor(primary) }
        private val name = TextView(activity).apply {
            textSize = 17f; setTextColor(0xff222222.toInt()); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        private lateinit var test: Button

        init {
            test = Button(activity).apply {
                id = android.R.id.button2; isAllCaps = false; textSize = 14f
                setBackgroundColor(Color.TRANSPARENT); setPadding(0, 0, 0, 0)
                // Keeping the button unfocusable lets the ListView still deliver clicks to the row
                // itself.
                minimumHeight = 0; minHeight = 0; isFocusable = false
                // Probes only this row's node and passes the row as the view to invalidate, which
                // reaches renderStatus() through invalidate().
                setOnClickListener { proxy?.let { NodeProbe.start(activity, it.name, null, this@Row) } }
            }
        }

        init {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14f), dp(8f), dp(14f), dp(8f)); minimumHeight = dp(78f)
            addView(tick, LayoutParams(dp(24f), LayoutParams.WRAP_CONTENT))
            addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(test, LayoutParams(dp(90f), dp(48f)))
            setOnClickListener { proxy?.let(::select) }
        }

        fun bind(value: Proxy) {
            proxy = value
            // Falls back to the proxy name when the title is null or empty.
            name.text = value.title.takeUnless { it.isNullOrEmpty() } ?: value.name
            val current = value.name == selected
            tick.text = if (current) "✓" else ""
            // The highlight keeps primary's RGB with a low alpha, for example 0xff5b91dc becomes
            // 0x125b91dc, a faint tint.
            setBackgroundColor(if (current) (primary and 0xffffff) or 0x12000000 else Color.WHITE)
            previous = Int.MIN_VALUE
            renderStatus()
        }

        private fun renderStatus() {
            val value = proxy ?: return
            // test is lateinit and assigned in the first init block, so a call before that must do
            // nothing.
            if (!::test.isInitialized) return
            val result = NodeProbe.delay(value.name, value.delay)
            if (result == previous) return
            previous = result
            // A probe that was already running when Test all started reports only to its own row,
            // so a batch still waiting on it is checked again here.
            if (batchTesting) ui.post { updateTests() }
            // Zero shows Test, a negative value shows an ellipsis with the button disabled, values
            // above 32767 show a red dot, and anything else shows green milliseconds, for example
            // 245 becomes 245 ms.
            test.text = when {
                result == 0 -> text("测试", "Test")
                result < 0 -> "…"
                result > 32_767 -> "●"
                else -> "$result ms"
            }
            test.setTextColor(when {
                result > 32_767 -> 0xfff44336.toInt()
                result > 0 -> 0xff4caf50.toInt()
                else -> primary
            })
            test.isEnabled = result >= 0
            test.contentDescription = when {
                result > 32_767 -> text("离线，点击重新测试", "Offline. Tap to retest.")
                result > 0 -> text("延迟 ", "Latency ") + result + text(" 毫秒，点击重新测试", " ms. Tap to retest.")
                result < 0 -> text("测试中", "Testing")
                else -> text("测试节点", "Test server")
            }
        }

        override fun invalidate() {
            super.invalidate()
            // Also reached from the superclass constructor, before test is assigned.
            if (::test.isInitialized && proxy != null) {
                // Off the main thread the redraw is posted to this view, so widget text is only
                // changed on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) renderStatus() else post { renderStatus() }
            }
        }
    }
}
