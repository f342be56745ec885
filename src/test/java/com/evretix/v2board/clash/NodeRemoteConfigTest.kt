/*
 * Tests NodeRemoteConfig. It covers decoding the remote config in plain or AES-256-GCM form and
 * checking origins and support links. It also covers polling the storage file served by the
 * loopback panel, caching the result in the remote-config preferences, and sending requests from a
 * cached older origin to the current one. The key and storage URL come from the brand asset, and
 * the encrypted and plain samples come from the panel's data folder, so the app and the panel use
 * the same values.
 */
package com.evretix.v2board.clash

import android.app.Application
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.modules.network.NetworkingModule
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NodeRemoteConfigTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val brand = JSONObject(File("src/main/assets/brand-remote.json").readText())
    private val key = brand.getString("remoteConfigKey")
    private val storageUrl = brand.getString("objectStorageUrl")
    private val encrypted = File("stubs/panel/data/storage/remote-config.json").readText()
    private val plain = File("stubs/panel/data/storage/remote-config-plain.json").readText()
    private val support = "http://127.0.0.1:18080/support"

    @Before
    fun reset() = Fixture.reset()

    /**
     * The cache entry is keyed by storage URL, algorithm and key joined with colons, so a change
     * to any of them misses the earlier entry.
     */
    private fun cache() = application.getSharedPreferences("remote-config", Context.MODE_PRIVATE)
        .getString("$storageUrl:aes-256-gcm:$key", null)

    @Test
    fun decodeReadsPlainOrEncryptedAndRefusesWhatDoesNotVerify() {
        val expected = "{\"api\":\"http:\\/\\/127.0.0.1:18080\",\"support\":{\"provider\":\"custom\",\"url\":\"http:\\/\\/127.0.0.1:18080\\/support\"}}"
        assertEquals(expected, NodeRemoteConfig.decode(encrypted, "aes-256-gcm", key))
        assertEquals(expected, NodeRemoteConfig.decode(plain, "none", ""))
        // Plain JSON decoded as aes-256-gcm must fail rather than pass through.
        assertThrows(Exception::class.java) { NodeRemoteConfig.decode(plain, "aes-256-gcm", key) }
        // Changing a single character of the key must make decryption fail.
        val other = "B" + key.substring(1)
        assertThrows(Exception::class.java) { NodeRemoteConfig.decode(encrypted, "aes-256-gcm", other) }
        val envelope = JSONObject(encrypted)
        // Each altered input here must be refused: a replaced iv, a version of 2, the key in
        // URL-safe unpadded base64, and a config whose api carries a query string.
        assertThrows(Exception::class.java) { NodeRemoteConfig.decode(envelope.put("iv", "AAAAAAAAAAAAAAAA").toString(), "", key) }
        assertThrows(Exception::class.java) { NodeRemoteConfig.decode(JSONObject(encrypted).put("version", 2).toString(), "", key) }
        assertThrows(Exception::class.java) { NodeRemoteConfig.decode(encrypted, "", key.replace('/', '_').replace('+', '-').trimEnd('=')) }
        assertThrows(Exception::class.java) { NodeRemoteConfig.decode("{\"api\":\"http://a.example/?x=1\"}", "", "") }
        assertEquals("https://a.example/v1", NodeRemoteConfig.validOrigin("https://a.example/v1//"))
    }

    @Test
    fun normalizeSupportKeepsOnlyValidLinks() {
        // enabled defaults to true; the helper returns the normalized JSON text, or null when the
        // link is refused.
        fun support(provider: String, url: String, enabled: Any = true) =
            NodeRemoteConfig.normalizeSupport(JSONObject().put("provider", provider).put("url", url).put("enabled", enabled))?.toString()
        val id = "0123abcd-0000-4000-8000-00000000abcd"
        // A crisp link is trimmed and kept only over https with a full website_id such as id. The
        // next three cases refuse http, a short id and a missing value.
        assertEquals("{\"provider\":\"crisp\",\"url\":\"https:\\/\\/go.crisp.chat\\/chat\\/embed\\/?website_id=$id\"}",
            support("crisp", " https://go.crisp.chat/chat/embed/?website_id=$id "))
        assertNull(support("crisp", "http://go.crisp.chat/chat/embed/?website_id=$id"))
        assertNull(support("crisp", "https://go.crisp.chat/chat/embed/?website_id=0123"))
        assertNull(support("crisp", "https://go.crisp.chat/chat/embed/?website_id"))
        // The url provider is stored as custom. The scheme keeps its case, é is percent-encoded as
        // UTF-8 to %C3%A9, and enabled is not copied into the result.
        assertEquals("{\"provider\":\"custom\",\"url\":\"HTTPS:\\/\\/help.example\\/%C3%A9\"}", support("url", "HTTPS://help.example/é"))
        // A disabled link, a non-http scheme such as mailto, and an unknown provider such as chat
        // each give null.
        assertNull(support("url", "https://help.example/", false))
        assertNull(support("url", "mailto:help@help.example"))
        assertNull(support("chat", "https://help.example/"))
    }

    @Test
    fun installPollsStorageThenCachesTheConfigAndGivesSupportUrl() {
        Fixture.panel().use {
            // Here, creating the React context is what starts the storage poll; the wait ends once
            // a support URL is known.
            ReactActivity.reactContext(application)
            Fixture.until { NodeRemoteConfig.supportUrl() != null }
        }
        assertEquals(support, NodeRemoteConfig.supportUrl())
        // The cache is written apart from the support URL, so the test waits for it as well.
        Fixture.until { cache() != null }
        assertEquals("http://127.0.0.1:18080", JSONObject(cache()).getString("api"))
        // storage matches the storage URL with a t parameter, but not with any other query.
        assertTrue(NodeRemoteConfig.storage("$storageUrl?t=1"))
        assertFalse(NodeRemoteConfig.storage("$storageUrl?x=1"))
        // A URL already on the current origin is left as it is.
        assertEquals("http://127.0.0.1:18080/api/v10", NodeRemoteConfig.rewriteUrl("http://127.0.0.1:18080/api/v10"))
    }

    @Test
    fun requestsToAnOldOriginGoToTheCurrentOne() {
        // Seeds the cache with an api on port 18079, so requests to that port count as the old
        // origin.
        application.getSharedPreferences("remote-config", Context.MODE_PRIVATE).edit()
            .putString("$storageUrl:aes-256-gcm:$key", "{\"api\":\"http://127.0.0.1:18079\"}").commit()
        Fixture.panel().use {
            val context = ReactActivity.reactContext(application)
            Fixture.until { NodeRemoteConfig.supportUrl() != null }
            context.getNativeModule(NetworkingModule::class.java).sendRequest("http://127.0.0.1:18079/api/v1/user/getSubscribe?x=1", 7)
            Fixture.until { context.events.size == 3 }
            // The rewritten request reaches the panel's getSubscribe with no Authorization header,
            // so the answer is 403. The reported URL is the rewritten one on 18080.
            assertEquals(listOf(7, 403, emptyMap<String, Any>(), "http://127.0.0.1:18080/api/v1/user/getSubscribe?x=1"), context.events[0][1])
        }
    }

    @Test
    fun aFailedStorageRequestIsAnsweredFromTheCache() {
        Fixture.panel().use {
            ReactActivity.reactContext(application)
            Fixture.until { NodeRemoteConfig.supportUrl() != null }
        }
        // The panel is closed by now, so the storage request fails. The module answers it from the
        // cache with a response, the cached body as data, and a completion with no error.
        val context = ReactActivity.reactContext(application)
        context.getNativeModule(NetworkingModule::class.java).sendRequest("$storageUrl?t=5", 9)
        Fixture.until { context.events.size == 3 }
        assertEquals(listOf("didReceiveNetworkResponse", "didReceiveNetworkData", "didCompleteNetworkResponse"), context.events.map { it[0] })
        assertEquals(listOf(9, cache()), context.events[1][1])
        assertEquals(listOf(9, null), context.events[2][1])
    }
}
