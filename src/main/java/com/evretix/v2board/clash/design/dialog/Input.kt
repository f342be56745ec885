/*
 * Helpers the UI uses to reach the core and the profiles, which run in the app's own process, and
 * to start or stop the service: TunService when the "ui" preference enable_vpn is true, else
 * ClashService.
 */
package com.evretix.v2board.clash.design.dialog

import android.content.Context
import android.content.Intent
import com.evretix.v2board.clash.common.Global
import com.evretix.v2board.clash.service.ClashManager
import com.evretix.v2board.clash.service.ClashService
import com.evretix.v2board.clash.service.ProfileManager
import com.evretix.v2board.clash.service.TunService
import com.evretix.v2board.clash.service.data.SelectionDao
import com.evretix.v2board.clash.service.remote.IClashManager
import com.evretix.v2board.clash.service.remote.IProfileManager

fun SelectionDao(): SelectionDao = SelectionDao(Global.application)

fun <T> runBlocking(block: suspend () -> T): T = kotlinx.coroutines.runBlocking { block() }

suspend fun <T> withClash(block: suspend IClashManager.() -> T): T = ClashManager(Global.application).block()

suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T = ProfileManager(Global.application).block()

private fun service(context: Context) = Intent(context,
    if (context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("enable_vpn", false)) TunService::class.java else ClashService::class.java)

fun startClashService(context: Context) {
    context.startService(service(context))
}

fun stopClashService(context: Context) {
    context.stopService(service(context))
}
