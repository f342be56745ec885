/*
 * The application: records itself in Global and lists the native modules that React Native
 * creates, this app's ClashModule and the networking module.
 */
package com.evretix.v2board.clash

import android.app.Application
import com.evretix.v2board.clash.common.Global
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.network.NetworkingModule

class MainApplication : Application(), ReactApplication {
    override fun onCreate() {
        super.onCreate()
        Global.application = this
    }

    override fun createNativeModules(context: ReactApplicationContext): List<ReactContextBaseJavaModule> =
        listOf(ClashModule(context), NetworkingModule(context))
}
