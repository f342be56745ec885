/*
 * A proxy row: draws the proxy's name and delay label, and leaves the test label, status dot,
 * check mark and test-zone touches to NodeRowUi.
 */
package com.evretix.v2board.clash.design.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.evretix.v2board.clash.NodeRowUi

class ProxyView(context: Context, @JvmField val state: ProxyViewState) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14 * resources.displayMetrics.density; color = Color.DKGRAY }

    override fun onDraw(canvas: Canvas) {
        NodeRowUi.prepare(state)
        canvas.drawText(state.proxy.name + state.delayText, 24 * resources.displayMetrics.density, height / 2f, paint)
        NodeRowUi.draw(canvas, this, state)
    }

    override fun onTouchEvent(event: MotionEvent) = NodeRowUi.touch(this, event, state) || super.onTouchEvent(event)
}
