/*
 * The React Native module that JavaScript calls as ClashModule, through its @ReactMethod methods;
 * ClashPackage hands it to React Native. Creating it installs NodeRuntime. The picker and
 * connection calls go straight to NodeRuntime; the profile update and the two queries are
 * dispatched by name to the $worker methods below, which NodeRuntime runs on its executors.
 */
package com.evretix.v2board.clash

import android.content.Context
import com.evretix.v2board.clash.core.bridge.Bridge
import com.evretix.v2board.clash.design.dialog.runBlocking
import com.evretix.v2board.clash.design.dialog.withClash
import com.evretix.v2board.clash.service.ProfileManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class ClashModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    init {
        NodeRuntime.install(context)
    }

    override fun getName() = "ClashModule"

    @ReactMethod
    fun openPicker(callback: Callback) = NodeRuntime.openPicker(this, callback)

    @ReactMethod
    fun connect() = NodeRuntime.connect(this)

    @ReactMethod
    fun disconnect() = NodeRuntime.disconnect(this)

    @ReactMethod
    fun connectionState(callback: Callback) = NodeRuntime.connectionState(this, callback)

    @ReactMethod
    fun updateProfile(source: String, callback: Callback) = NodeRuntime.dispatch(this, "updateProfile\$worker", arrayOf(source, callback))

    @ReactMethod
    fun queryTunnelState(callback: Callback) = NodeRuntime.dispatch(this, "queryTunnelState\$worker", arrayOf(callback))

    @ReactMethod
    fun querySelectedGroup(callback: Callback) = NodeRuntime.dispatch(this, "querySelectedGroup\$worker", arrayOf(callback))

    /** Each fetch status that JavaScript understands is emitted as profileUpdateStatus. */
    fun `updateProfile$worker`(source: String, callback: Callback) {
        val emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ProfileManager(reactApplicationContext).activate(source) { status ->
            NodeRuntime.compatibleFetchStatus(status)?.let { emitter.emit("profileUpdateStatus", it) }
        }
        callback.invoke()
    }

    fun `queryTunnelState$worker`(callback: Callback) = callback.invoke(runBlocking { withClash { queryTunnelState().mode.name } })

    /** The group the picker would show: the saved one while the core lists it, else the first, else GLOBAL. */
    fun `querySelectedGroup$worker`(callback: Callback) {
        NodeRuntime.ensurePreview(ProfileManager(reactApplicationContext))
        val names = runBlocking { withClash { queryProxyGroupNames(true) } }
        val saved = reactApplicationContext.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("picker_group", "")
        val current = if (saved in names) saved!! else names.firstOrNull() ?: "GLOBAL"
        callback.invoke(NodeRuntime.compatibleProxyGroup(Bridge.nativeQueryGroup(current)))
    }
}
