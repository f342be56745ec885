/*
 * Test helpers: the panel stand-in on loopback, a login stored as React Native's AsyncStorage
 * stores it, the main looper run until a condition holds, and the one-per-process install state
 * and the core's overrides cleared so that each test starts against its own application.
 */
package com.evretix.v2board.clash

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.evretix.v2board.clash.core.bridge.Bridge
import com.evretix.v2board.clash.service.ServiceStore
import java.io.Closeable
import java.io.File
import java.nio.file.Path
import java.util.UUID
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

object Fixture {
    const val CONFIG = "http://127.0.0.1:18080/api/v1/client/app/getConfig"

    fun panel(): Closeable = v2board.Panel.start(Path.of("stubs/panel/data"))

    fun login(context: Context, authorization: String = "\"panel-auth-demo\"") {
        val path = context.getDatabasePath("RKStorage").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            it.execSQL("INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?)", arrayOf("auth_data", authorization))
        }
    }

    fun until(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $seconds s", condition())
    }

    /** Makes the panel's Clash subscription the active profile, not yet loaded into the core. */
    fun profile(context: Context): File {
        val uuid = UUID.randomUUID()
        val directory = File(context.filesDir, "imported/$uuid").apply { mkdirs() }
        File("stubs/panel/data/clashmeta.yaml").copyTo(File(directory, "config.yaml"))
        ServiceStore(context).activeProfile = uuid
        return directory
    }

    fun reset() {
        Bridge.nativeWriteOverride(0, "{}")
        Bridge.nativeWriteOverride(1, "{}")
        for ((type, field) in listOf(NodeRemoteConfig::class.java to "settings", NodeRemoteConfig::class.java to "cached", NodeSupport::class.java to "instance"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
