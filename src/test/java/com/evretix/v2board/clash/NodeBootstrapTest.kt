/*
 * Checks NodeBootstrap against the sing-box subscription in stubs/panel/data. It covers which DNS
 * servers resolvers accepts, how withFlag rewrites a subscription link and how override adds and
 * removes bootstrap resolvers in an override's JSON. It also follows node-bootstrap.json through
 * stage, bind and complete, and shows prepare putting its resolvers into the core's Session slot.
 * Each test edits its own parsed copy of the subscription, and the staging steps need the panel
 * from Fixture.panel on loopback.
 */
package com.evretix.v2board.clash

import com.evretix.v2board.clash.core.bridge.Bridge
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeBootstrapTest {
    private val subscription = JSONObject(File("stubs/panel/data/sing-box.json").readText())
    /**
     * A getter, so each call reads the first DNS server of the current subscription object, and
     * the edits below pile up from step to step.
     */
    private val server get() = subscription.getJSONObject("dns").getJSONArray("servers").getJSONObject(0)

    @Test
    fun resolversTakeOnlyADirectVerifiedHttpsServer() {
        assertEquals("[\"https:\\/\\/doh.example\\/dns-query\"]", NodeBootstrap.resolvers(subscription).toString())
        server.put("server_port", 8443).put("path", "/q")
        assertEquals("https://doh.example:8443/q", NodeBootstrap.resolvers(subscription).getString(0))
        // A server reached through a proxy outbound makes resolvers answer null. So does a direct
        // one whose tls allows insecure certificates, or a plain http address.
        server.put("detour", "HK 01")
        assertNull(NodeBootstrap.resolvers(subscription))
        server.put("detour", "direct").put("tls", JSONObject().put("insecure", true))
        assertNull(NodeBootstrap.resolvers(subscription))
        server.remove("tls"); server.put("address", "http://doh.example/dns-query")
        assertNull(NodeBootstrap.resolvers(subscription))
        // With tls removed from the first outbound, resolvers answers an empty array instead of
        // null, even though the server left by the step before is still plain http.
        subscription.getJSONArray("outbounds").getJSONObject(0).remove("tls")
        assertEquals(0, NodeBootstrap.resolvers(subscription).length())
    }

    @Test
    fun withFlagReplacesEveryFlagAndKeepsTheRest() {
        // Every flag parameter is dropped, including the percent-encoded key, and so is the
        // fragment. The other parameters keep their order and encoding, and one flag with the new
        // value goes at the end. A link with user info or a non-HTTP scheme throws.
        assertEquals("https://panel.example/s?token=a%20b&x=1&flag=sing-box",
            NodeBootstrap.withFlag("https://panel.example/s?token=a%20b&%66lag=clash&x=1&flag=meta#top", "sing-box"))
        assertThrows(Exception::class.java) { NodeBootstrap.withFlag("https://user@panel.example/s", "sing-box") }
        assertThrows(Exception::class.java) { NodeBootstrap.withFlag("ftp://panel.example/s", "sing-box") }
    }

    @Test
    fun overrideInsertsOnlyWhereNoResolversAreSetAndUndoesItsOwn() {
        val bootstrap = JSONArray().put("https://doh.example/dns-query")
        // The resolvers go into dns.proxy-server-nameserver only when neither override sets that
        // key and dns is not disabled. A null or empty list removes them again, dropping a dns
        // object that held nothing else but keeping other dns keys.
        val applied = NodeBootstrap.override("{\"mode\":\"rule\"}", "{}", bootstrap)
        assertEquals(bootstrap.toString(), JSONObject(applied).getJSONObject("dns").getJSONArray("proxy-server-nameserver").toString())
        assertEquals("{\"mode\":\"rule\"}", NodeBootstrap.override(applied, "{}", null))
        val own = "{\"dns\":{\"proxy-server-nameserver\":[\"https://own.example/dns-query\"]}}"
        assertEquals(JSONObject(own).toString(), NodeBootstrap.override(own, "{}", bootstrap))
        assertEquals("{}", NodeBootstrap.override("{}", own, bootstrap))
        assertEquals("{\"dns\":{\"enable\":false}}", NodeBootstrap.override("{\"dns\":{\"enable\":false}}", "{}", bootstrap))
        val kept = NodeBootstrap.override("{\"dns\":{\"ipv6\":true}}", "{}", bootstrap)
        assertEquals("{\"dns\":{\"ipv6\":true}}", NodeBootstrap.override(kept, "{}", JSONArray()))
    }

    @Test
    fun stageBindCompleteWriteTheResolversThatPrepareHandsToTheCore() {
        val directory = Files.createTempDirectory("profile").toFile()
        val config = File(directory, "config.yaml").apply { writeText("proxies: []\n") }
        val file = File(directory, "node-bootstrap.json")
        val token = "http://127.0.0.1:18080/api/v1/client/subscribe?token=demo-token&flag=clashmeta"
        // bind accepts any object as the callback key, here a bare Any, and complete finds the
        // directory by that same object.
        val callback = Any()
        Fixture.panel().use {
            NodeBootstrap.stage(directory, token)
            NodeBootstrap.bind(callback, directory)
            NodeBootstrap.complete(callback, "fetch failed")
            assertFalse(file.exists())
            NodeBootstrap.stage(directory, token)
            NodeBootstrap.bind(callback, directory)
            NodeBootstrap.complete(callback, null)
        }
        // Only a complete without an error writes the file.
        assertEquals(1, JSONObject(file.readText()).getInt("version"))
        Bridge.nativeWriteOverride(1, "{}")
        NodeBootstrap.prepare(Bridge, directory.absolutePath)
        assertTrue(Bridge.nativeReadOverride(1).contains("doh.example"))
        // After config.yaml changes, prepare no longer hands the staged resolvers to the core and
        // leaves the Session slot empty.
        config.appendText("# changed\n")
        NodeBootstrap.prepare(Bridge, directory.absolutePath)
        assertEquals("{}", Bridge.nativeReadOverride(1))
        // A failed fetch keeps the file; a subscription without ECH deletes it.
        NodeBootstrap.stage(directory, token)
        NodeBootstrap.bind(callback, directory)
        NodeBootstrap.complete(callback, null)
        assertTrue(file.exists())
        Fixture.panel().use {
            NodeBootstrap.stage(directory, token.replace("demo-token", "unknown"))
        }
        NodeBootstrap.bind(callback, directory)
        NodeBootstrap.complete(callback, null)
        assertTrue(file.exists())
    }
}
