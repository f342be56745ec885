/*
 * The server picker screen that NodeRuntime.openPicker starts; NodePicker builds and runs it.
 */
package com.evretix.v2board.clash

import android.app.Activity
import android.os.Bundle

class ProxyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NodePicker.show(this)
    }

    override fun onDestroy() {
        NodePicker.destroy(this)
        super.onDestroy()
    }
}
