/*
 * The two ways the core runs: TunService as the VPN, ClashService without it. Each loads the
 * active profile into the core when it is started.
 */
package com.evretix.v2board.clash.service

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.util.Log

private fun start(service: Service): Int {
    runCatching { ProfileManager.load(service) }.onFailure { Log.w("ClashService", "Profile load failed: ${it.javaClass.simpleName}") }
    return Service.START_STICKY
}

class TunService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = start(this)
}

class ClashService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = start(this)
}
