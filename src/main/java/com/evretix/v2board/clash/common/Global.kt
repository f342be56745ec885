/*
 * Holds the running application, set by MainApplication when the process starts, for code that
 * has no context of its own.
 */
package com.evretix.v2board.clash.common

import android.app.Application

object Global {
    lateinit var application: Application
}
