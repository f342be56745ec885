/*
 * Tests node delay probing under Robolectric. A probe started through NodeProbe reports -1 while
 * its workers are held. It then records a delay under the name it was started with;
 * Bridge.nativeHealthCheck sets that delay to 65535 when the connect fails. Each test loads the
 * fixture profile first. The first test also opens the loopback panel, whose 18081 listener
 * accepts connects.
 */
package com.evretix.v2board.clash

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.evretix.v2board.clash.core.bridge.Bridge
import com.evretix.v2board.clash.core.model.Proxy
import com.evretix.v2board.clash.design.component.ProxyView
import com.evretix.v2board.clash.design.component.ProxyViewState
import com.evretix.v2board.clash.service.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class NodeProbeTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun load() {
        Fixture.reset()
        // NodeProbe.results lives on across tests in the same process, so it is cleared before
        // each one.
        NodeProbe.results.clear()
        Fixture.profile(application)
        // Fixture.profile writes the profile before ProfileManager.load reads it.
        ProfileManager.load(application)
    }

    /** Keeps NodeProbe's three workers waiting, so a probe started now stays in flight until the latch opens. */
    private fun holdWorkers(): CountDownLatch {
        val latch = CountDownLatch(1)
        repeat(3) { NodeProbe.workers.execute { latch.await() } }
        return latch
    }

    @Test
    fun probeFollowsGroupChoicesDownToTheLeafNode() {
        Fixture.panel().use {
            val held = holdWorkers()
            NodeProbe.start(application, "Proxy", null, View(application))
            assertEquals(-1, NodeProbe.delay("Proxy", 0))
            held.countDown()
            // The result is kept under the group's own name, Proxy, even though the connect is
            // made to a leaf node.
            Fixture.until { NodeProbe.delay("Proxy", 0) >= 0 }
            assertTrue(NodeProbe.delay("Proxy", 0) in 1..32767)
            // After the selector is moved to JP 02 and the results are cleared, the same probe
            // must end on 65535, the failed-connect value. This shows the probe follows the
            // group's current choice.
            Bridge.nativePatchSelector("Proxy", "JP 02")
            NodeProbe.results.clear()
            NodeProbe.start(application, "Proxy", null, View(application))
            Fixture.until { NodeProbe.delay("Proxy", 0) >= 0 }
        }
        assertEquals(65535, NodeProbe.delay("Proxy", 0))
        // A name that was never probed returns its fallback: 120 comes back as given, while 40000
        // comes back as 0.
        assertEquals(120, NodeProbe.delay("Other", 120))
        assertEquals(0, NodeProbe.delay("Other", 40000))
    }

    @Test
    fun proxyViewTouchInTheTestZoneStartsAProbe() {
        val state = ProxyViewState(Proxy("JP 02", "JP 02", "Shadowsocks", "Shadowsocks", 0), true)
        val view = ProxyView(application, state).apply { layout(0, 0, 400, 80) }
        val canvas = Canvas(Bitmap.createBitmap(400, 80, Bitmap.Config.ARGB_8888))
        fun touch(action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 40f, 0))
        view.draw(canvas)
        assertEquals("    未测试", state.delayText)
        // A touch at x=10 is outside the test zone, so it must not both be handled and leave a
        // result.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10f) && NodeProbe.results.isNotEmpty())
        val held = holdWorkers()
        assertTrue(touch(MotionEvent.ACTION_DOWN, 390f))
        touch(MotionEvent.ACTION_UP, 390f)
        view.draw(canvas)
        assertEquals("    测试中", state.delayText)
        held.countDown()
        // No panel runs in this test, and the label must end on the third delay text once a
        // positive delay is recorded.
        Fixture.until { NodeProbe.delay("JP 02", 0) > 0 }
        view.draw(canvas)
        assertEquals("    离线", state.delayText)
    }
}
