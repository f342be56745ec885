/*
 * The app's React Native package: the one native module it hands React Native is ClashModule.
 */
package com.evretix.v2board.clash

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ClashPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(ClashModule(reactContext))
}
