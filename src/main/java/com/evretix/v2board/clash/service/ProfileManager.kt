/*
 * Keeps the profiles: each one's source link in the "profiles" preferences and its config in
 * filesDir/imported/<uuid>/config.yaml, with the active profile's id in ServiceStore. A fetch
 * resolves the link through NodeRuntime.subscriptionForFetch, lets the core download and check
 * it and hands the core's callback to NodeBootstrap; the active profile's new config is then
 * loaded into the core. load is also how the services load the active profile.
 */
package com.evretix.v2board.clash.service

import android.content.Context
import com.evretix.v2board.clash.NodeBootstrap
import com.evretix.v2board.clash.NodeRuntime
import com.evretix.v2board.clash.core.bridge.Bridge
import com.evretix.v2board.clash.design.dialog.runBlocking
import com.evretix.v2board.clash.service.model.Profile
import com.evretix.v2board.clash.service.remote.IProfileManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

class ServiceStore(context: Context) {
    private val preferences = context.getSharedPreferences("service", Context.MODE_PRIVATE)

    var activeProfile: UUID?
        get() = preferences.getString("active_profile", null)?.let(UUID::fromString)
        set(value) {
            preferences.edit().putString("active_profile", value?.toString()).commit()
        }
}

class ProfileManager(private val context: Context) : IProfileManager {
    @JvmField
    val store = ServiceStore(context)
    private val sources = context.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    override fun queryActive(): Profile? = store.activeProfile?.let { uuid ->
        sources.getString(uuid.toString(), null)?.let { Profile(uuid, if (it.startsWith("http")) Profile.Type.Url else Profile.Type.File, it) }
    }

    override fun update(uuid: UUID) {
        fetch(uuid, sources.getString(uuid.toString(), null) ?: error("No such profile"), true) {}
        if (uuid == store.activeProfile) load(context)
    }

    /** Fetches the profile with this source, creating it first when there is none, and makes it active. */
    fun activate(source: String, report: (String) -> Unit) {
        val known = sources.all.entries.firstOrNull { it.value == source }?.key?.let(UUID::fromString)
        val uuid = known ?: UUID.randomUUID().also { sources.edit().putString(it.toString(), source).commit() }
        fetch(uuid, source, known != null, report)
        store.activeProfile = uuid
        load(context)
    }

    private fun fetch(uuid: UUID, source: String, update: Boolean, report: (String) -> Unit) {
        val directory = File(context.filesDir, "imported/$uuid").apply { mkdirs() }
        val url = NodeRuntime.subscriptionForFetch(directory, source, update)
        var failure: String? = null
        val callback = object : Bridge.FetchCallback {
            override fun report(status: String) = report(status)
            override fun complete(error: String?) {
                failure = error
                NodeBootstrap.complete(this, error)
            }
        }
        NodeBootstrap.bind(callback, directory)
        Bridge.nativeFetchAndValid(callback, directory.absolutePath, url)
        failure?.let { throw IllegalStateException("Profile fetch failed: $it") }
    }

    companion object {
        /** Loads the active profile into the core, with the DNS bootstrap override in place first. */
        fun load(context: Context) {
            val active = ServiceStore(context).activeProfile ?: return
            val directory = File(context.filesDir, "imported/$active")
            if (!File(directory, "config.yaml").isFile) return
            NodeBootstrap.prepare(Bridge, directory.absolutePath)
            val loaded = CompletableDeferred<Unit>()
            Bridge.nativeLoad(loaded, directory.absolutePath)
            runBlocking { loaded.await() }
        }
    }
}
