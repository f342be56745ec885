/*
 * The application: records itself in Global and gives React Native its host, whose packages list
 * this app's ClashPackage; React Native adds its own modules, such as networking.
 */
package com.evretix.v2board.clash

import android.app.Application
import com.evretix.v2board.clash.common.Global
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    private val host = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(ClashPackage())
    }

    override fun onCreate() {
        super.onCreate()
        Global.application = this
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
