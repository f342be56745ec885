/*
 * Tests NodeRuntime and ClashModule inside a Robolectric MainActivity. The cases cover panel links
 * becoming the user's subscription, status and group JSON cut down to the fields JavaScript reads,
 * geo files and the support entry on install, and VPN consent with the start/stop toggle. They
 * also cover profile updates and group and tunnel queries. Module answers reach answers through
 * callback; it is a CopyOnWriteArrayList, so callbacks on other threads can add entries while the
 * test reads it with Fixture.until. Tests that need the loopback panel open it with
 * Fixture.panel().use, and some check state after it has closed.
 */
package com.evretix.v2board.clash

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.evretix.v2board.clash.core.bridge.Bridge
import com.evretix.v2board.clash.service.ServiceStore
import com.evretix.v2board.clash.service.TunService
import com.evretix.v2board.clash.service.data.Selection
import com.evretix.v2board.clash.service.data.SelectionDao
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Callback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NodeRuntimeTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val answers = CopyOnWriteArrayList<List<Any?>>()
    /**
     * Each answer's arguments are stored as one list, so answers[n][0] is the first argument of
     * the nth answer.
     */
    private val callback = Callback { answers.add(it.toList()) }

    @Before
    fun reset() = Fixture.reset()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun module() = ReactActivity.reactContext(application).getNativeModule(ClashModule::class.java)

    @Test
    fun subscriptionSwapsPanelLinksForTheUsersSubscription() {
        // Non-http links pass through untouched. In http links every flag is replaced by
        // flag=clashmeta at the end, and repeated token values are kept in their order.
        assertEquals("vmess://a?flag=x", NodeRuntime.subscription("vmess://a?flag=x"))
        assertEquals("https://s.example/sub?token=a&token=b&flag=clashmeta", NodeRuntime.subscription("https://s.example/sub?token=a&flag=x&token=b"))
        Fixture.panel().use {
            // Before login, and again with an unknown login, the panel link cannot be resolved and
            // an IllegalStateException is thrown.
            assertThrows(IllegalStateException::class.java) { NodeRuntime.subscription(Fixture.CONFIG) }
            Fixture.login(application, "unknown")
            assertThrows(IllegalStateException::class.java) { NodeRuntime.subscription(Fixture.CONFIG) }
            Fixture.login(application)
            val subscribe = "http://127.0.0.1:18080/api/v1/client/subscribe?token=demo-token&flag=clashmeta"
            // Extra query parameters on the panel link do not matter: the result is the subscribe
            // URL for demo-token with flag=clashmeta.
            assertEquals(subscribe, NodeRuntime.subscription("${Fixture.CONFIG}?lang=en"))
            val directory = Fixture.profile(application)
            // With false the link comes back as given; with true it is resolved the same way
            // subscription resolves it.
            assertEquals(Fixture.CONFIG, NodeRuntime.subscriptionForFetch(directory, Fixture.CONFIG, false))
            assertEquals(subscribe, NodeRuntime.subscriptionForFetch(directory, Fixture.CONFIG, true))
        }
    }

    @Test
    fun compatibleFormsKeepOnlyWhatJavaScriptReads() {
        // args become strings, a missing max becomes 0 and unknown keys are dropped.
        assertEquals("{\"action\":\"Verifying\",\"args\":[\"a\",\"1\"],\"progress\":2,\"max\":0}",
            NodeRuntime.compatibleFetchStatus("{\"action\":\"Verifying\",\"args\":[\"a\",1],\"progress\":2,\"extra\":true}"))
        // An action that is not recognized, or text that is not JSON, gives null.
        assertNull(NodeRuntime.compatibleFetchStatus("{\"action\":\"Other\"}"))
        assertNull(NodeRuntime.compatibleFetchStatus("not json"))
        val group = "{\"type\":\"Selector\",\"now\":\"A\",\"proxies\":[{\"name\":\"A\",\"title\":\"A\",\"subtitle\":\"Ss\",\"type\":\"Ss\",\"delay\":5,\"x\":1}]}"
        // Only the unknown field x is removed from each proxy, and a group with no proxies throws.
        assertEquals(group.replace(",\"x\":1", ""), NodeRuntime.compatibleProxyGroup(group))
        assertThrows(IllegalArgumentException::class.java) { NodeRuntime.compatibleProxyGroup("{\"type\":\"Selector\",\"now\":\"A\"}") }
    }

    @Test
    fun installCopiesGeoFilesAndShowsSupportOnceItIsKnown() {
        val activity = Fixture.panel().use {
            start().also { Fixture.until { NodeRemoteConfig.supportUrl() != null } }
        }
        val geo = File(application.filesDir, "clash/Country.mmdb")
        // The asset is copied byte for byte into filesDir/clash.
        assertArrayEquals(application.assets.open("country.mmdb").readBytes(), geo.readBytes())
        assertTrue(File(application.filesDir, "clash/GeoSite.dat").isFile)
        // The support entry becomes visible only after the remote config supplies a support URL,
        // so its visibility is awaited.
        Fixture.until { activity.window.decorView.findViewWithTag<View>("v2khd-support-entry")?.visibility == View.VISIBLE }
    }

    @Test
    fun supportSheetLoadsTheLinkAndFileChoicesComeBackThroughTheHost() {
        val activity = Fixture.panel().use {
            start().also { Fixture.until { NodeRemoteConfig.supportUrl() != null } }
        }
        Fixture.until { activity.window.decorView.findViewWithTag<View>("v2khd-support-entry")?.visibility == View.VISIBLE }
        activity.window.decorView.findViewWithTag<View>("v2khd-support-entry").performClick()
        // The click opens a dialog whose WebView, found by tag, must have loaded the support URL.
        val web = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<WebView>("v2khd-support-web")
        assertEquals("http://127.0.0.1:18080/support", shadowOf(web).lastLoadedUrl)
        val chosen = CopyOnWriteArrayList<Array<Uri>?>()
        shadowOf(web).webChromeClient.onShowFileChooser(web, { chosen.add(it) }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*", "bad type")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(21531, "image/*"), listOf(request.requestCode, request.intent.type))
        val file = Uri.parse("content://files/1")
        // Only the result's data URI is passed back; the file URI in clipData is dropped.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { data = file; clipData = ClipData.newRawUri("", Uri.parse("file:///x")) })
        assertArrayEquals(arrayOf(file), chosen.single())
    }

    @Test
    fun connectAsksForConsentThenStartsTheVpnAndDisconnectStopsIt() {
        val activity = start()
        val module = module()
        // A non-null prepare result means consent is needed, so connect launches the consent
        // intent for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        module.connect()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1000, request.requestCode)
        // Cancelling starts no service; only RESULT_OK starts TunService.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(application).nextStartedService)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(TunService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
        // When prepare returns null, connect starts TunService directly.
        ShadowVpnService.setPrepareResult(null)
        module.connect()
        assertEquals(TunService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
        // connectionState answers "false" until the ActivityManager lists TunService as running,
        // then it answers "true".
        module.connectionState(callback)
        val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(application, TunService::class.java) }))
        module.connectionState(callback)
        assertEquals(listOf(listOf("false"), listOf("true")), answers)
        // Once the service is listed as running, connect stops it instead of starting it.
        module.connect()
        assertEquals(TunService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
        val directory = Fixture.profile(application)
        // Starting TunService after this edit must leave the core in Direct mode.
        File(directory, "config.yaml").writeText(File(directory, "config.yaml").readText().replace("mode: rule", "mode: direct"))
        Robolectric.buildService(TunService::class.java).create().startCommand(0, 1)
        assertEquals("Direct", Bridge.nativeQueryTunnelState())
    }

    @Test
    fun updateProfileFetchesOnceAMinuteAndToastsAFailure() {
        start()
        val module = module()
        val context = ReactActivity.reactContext(application)
        val refused = "http://127.0.0.1:18080/api/v1/client/subscribe?token=unknown"
        Fixture.panel().use {
            Fixture.login(application)
            // The first update fetches the profile and answers once.
            module.updateProfile(Fixture.CONFIG, callback)
            Fixture.until { answers.size == 1 }
            // A second update within the same minute and an update with the refused link give no
            // further answer. The refused one shows a failure toast.
            module.updateProfile(Fixture.CONFIG, callback)
            module.updateProfile(refused, callback)
            Fixture.until { ShadowToast.shownToastCount() == 1 }
        }
        assertEquals(1, answers.size)
        assertEquals("配置操作未完成，请重试", ShadowToast.getTextOfLatestToast())
        val statuses = context.events.filter { it[0] == "profileUpdateStatus" }.map { JSONObject(it[1] as String).getString("action") }
        // The statuses show one full fetch and verify, then the refused fetch failing before
        // verification; the repeated update sends no status.
        assertEquals(listOf("FetchConfiguration", "Verifying", "FetchConfiguration"), statuses)
        // The core now holds the groups of the fetched profile.
        assertEquals("[\"Proxy\",\"Auto\"]", Bridge.nativeQueryGroupNames(false))
        val active = File(application.filesDir, "imported/${ServiceStore(application).activeProfile}")
        // A successful update writes node-bootstrap.json into the active profile's folder.
        assertTrue(File(active, "node-bootstrap.json").isFile)
        // With the panel closed, the refused link fails again and shows a second toast.
        module.updateProfile(refused, callback)
        Fixture.until { ShadowToast.shownToastCount() == 2 }
    }

    @Test
    fun queriesLoadThePreviewWithSavedChoicesAndAnswerTheGroup() {
        start()
        val module = module()
        val directory = Fixture.profile(application)
        // The saved choice for Proxy must show up as now when the group is queried.
        SelectionDao(application).setSelected(Selection(ServiceStore(application).activeProfile!!, "Proxy", "JP 02"))
        module.querySelectedGroup(callback)
        Fixture.until { answers.size == 1 }
        val group = JSONObject(answers[0][0] as String)
        assertEquals("JP 02", group.getString("now"))
        // Members keep the order they have in the profile.
        assertEquals(listOf("Auto", "HK 01", "JP 02"), List(3) { group.getJSONArray("proxies").getJSONObject(it).getString("name") })
        File(directory, "config.yaml").writeText(File(directory, "config.yaml").readText().replace("mode: rule", "mode: global"))
        // The modification time is moved ahead so the edited file differs from the one already
        // loaded, and the next query picks up global mode.
        File(directory, "config.yaml").setLastModified(System.currentTimeMillis() + 5_000)
        module.querySelectedGroup(callback)
        Fixture.until { answers.size == 2 }
        module.queryTunnelState(callback)
        Fixture.until { answers.size == 3 }
        // queryTunnelState answers with the mode from the edited profile.
        assertEquals(listOf("Global"), answers[2])
    }
}
