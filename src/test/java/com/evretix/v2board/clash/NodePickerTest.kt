/*
 * Drives the server picker under Robolectric the way JavaScript does. openPicker makes
 * MainActivity start ProxyActivity, rows come from the activity's ListView adapter, and every
 * callback answer lands in answers. The tests cover choosing a node, leaving without a choice, and
 * the mode menu, delay tests and refresh against the core and the panel on loopback. Each test
 * starts with the core's overrides, the per-process state and the probe results cleared.
 */
package com.evretix.v2board.clash

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.evretix.v2board.clash.core.bridge.Bridge
import com.evretix.v2board.clash.service.ProfileManager
import com.evretix.v2board.clash.service.ServiceStore
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Callback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NodePickerTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val answers = CopyOnWriteArrayList<Any?>()
    /**
     * Records the callback's only argument; single throws if the callback gets none or several.
     */
    private val callback = Callback { answers.add(it.single()) }

    @Before
    fun reset() {
        Fixture.reset()
        NodeProbe.results.clear()
    }

    /**
     * Idling the main looper lets openPicker's start request reach MainActivity, and its shadow
     * yields the intent that builds ProxyActivity. The picker counts as ready once button1 is
     * enabled.
     */
    private fun picker(): ProxyActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ReactActivity.reactContext(application).getNativeModule(ClashModule::class.java).openPicker(callback)
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(ProxyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Fixture.until { button(activity, android.R.id.button1).isEnabled }
        return activity
    }

    /**
     * Builds a new view for every adapter position, with no view to reuse.
     */
    private fun rows(activity: ProxyActivity) = activity.findViewById<ListView>(android.R.id.list)!!
        .let { list -> List(list.adapter.count) { list.adapter.getView(it, null, list) as ViewGroup } }

    private fun button(activity: ProxyActivity, id: Int) = activity.findViewById<Button>(id)!!
    /**
     * Expects the node name in the row's second child.
     */
    private fun name(row: ViewGroup) = (row.getChildAt(1) as TextView).text.toString()
    private fun label(row: ViewGroup) = row.findViewById<Button>(android.R.id.button2)!!.text.toString()

    @Test
    fun selectingANodeAnswersJavaScriptAndIsSaved() {
        Fixture.profile(application)
        ProfileManager.load(application)
        val activity = picker()
        // Clicking JP 02 answers JavaScript and stores the Proxy group and the node in the ui
        // preferences. It also finishes the picker and, through patchSelector, saves the choice
        // for the active profile in selections.
        assertEquals(listOf("Auto", "HK 01", "JP 02"), rows(activity).map(::name))
        rows(activity)[2].performClick()
        Fixture.until { answers.size == 1 }
        assertEquals(mapOf("selectName" to "JP 02"), answers[0])
        val ui = application.getSharedPreferences("ui", 0)
        assertEquals(listOf("Proxy", "JP 02"), listOf(ui.getString("picker_group", ""), ui.getString("selected_node_name", "")))
        assertTrue(activity.isFinishing)
        assertTrue(application.getSharedPreferences("selections", 0).getString("${ServiceStore(application).activeProfile}", "")!!.contains("JP 02"))
    }

    @Test
    fun aPickerLeftWithoutAChoiceAnswersTheCurrentNodeAndAnEarlierCallbackNone() {
        Fixture.profile(application)
        ProfileManager.load(application)
        Bridge.nativePatchSelector("Proxy", "HK 01")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = ReactActivity.reactContext(application).getNativeModule(ClashModule::class.java)
        module.openPicker(callback)
        // The second openPicker answers the first callback at once with an empty map. The second
        // callback waits until the picker is destroyed without a choice, then receives the group's
        // current node, set to HK 01 above.
        module.openPicker(callback)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(emptyMap<String, String>()), answers)
        val controller = Robolectric.buildActivity(ProxyActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        Fixture.until { rows(controller.get()).size == 3 }
        controller.destroy()
        assertEquals(mapOf("selectName" to "HK 01"), answers[1])
    }

    @Test
    fun modeTestsAndRefreshReachTheCore() {
        val activity = Fixture.panel().use {
            Fixture.login(application)
            ProfileManager(application).activate(Fixture.CONFIG) {}
            picker()
        }
        val mode = button(activity, android.R.id.text2)
        assertEquals("Rule ▾", mode.text.toString())
        mode.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the mode menu switches the core to Global, and the button label follows.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        Fixture.until { mode.text.toString() == "Global ▾" }
        assertEquals("Global", Bridge.nativeQueryTunnelState())

        Fixture.panel().use {
            val row = rows(activity)[2]
            assertEquals("Test", label(row))
            row.findViewById<Button>(android.R.id.button2)!!.performClick()
            // A row's button2 probes that row and swaps the Test label for the status dot. button3
            // tests every row, and the test waits for it to be enabled again before going on.
            Fixture.until { label(row) == "●" }
            button(activity, android.R.id.button3).performClick()
            Fixture.until { button(activity, android.R.id.button3).isEnabled }
            assertTrue(NodeProbe.results.getValue("Auto") in 1..32767)
            // The row's own probe is still running when Test all starts; the batch ends once it lands.
            NodeProbe.results["JP 02"] = -1; row.invalidate()
            button(activity, android.R.id.button3).performClick()
            Fixture.until { NodeProbe.results.getValue("HK 01") >= 0 && NodeProbe.results.getValue("Auto") >= 0 }
            NodeProbe.results["JP 02"] = 65535; row.invalidate()
            Fixture.until { button(activity, android.R.id.button3).isEnabled }
            // Refresh on button1 fetches the profile again and writes node-bootstrap.json back.
            // Once the panel is closed, the next refresh fails and a toast says so.
            val bootstrap = File(application.filesDir, "imported/${ServiceStore(application).activeProfile}/node-bootstrap.json")
            bootstrap.delete()
            button(activity, android.R.id.button1).performClick()
            Fixture.until { bootstrap.isFile && button(activity, android.R.id.button3).isEnabled }
        }
        button(activity, android.R.id.button1).performClick()
        Fixture.until { ShadowToast.getTextOfLatestToast() == "Refresh failed. Please retry." }
    }
}
