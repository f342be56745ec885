/*
 * The README's example: with the panel stand-in running, starts the app under Robolectric, stores
 * a login as React Native's AsyncStorage does, asks the module to update the profile from the
 * panel's config link, then prints the selected group that JavaScript would get. Not part of the
 * plain test run: mvn -B test -Dtest=Example
 */
package com.evretix.v2board.clash

import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Callback
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val application = RuntimeEnvironment.getApplication()
        val module = ReactActivity.reactContext(application).getNativeModule(ClashModule::class.java)
        Fixture.login(application)
        val answers = LinkedBlockingQueue<List<Any?>>()
        module.updateProfile(Fixture.CONFIG, Callback { answers.add(it.toList()) })
        println("updateProfile answered: ${answers.poll(30, TimeUnit.SECONDS)}")
        module.querySelectedGroup(Callback { answers.add(it.toList()) })
        println("querySelectedGroup answered: ${answers.poll(30, TimeUnit.SECONDS)}")
    }
}
