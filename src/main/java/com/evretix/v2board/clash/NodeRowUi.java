/*
 * Helpers a proxy row view calls to build its delay label, draw a test label, a status dot and a
 * selection check, and handle touches. Delay comes from NodeProbe.delay given the proxy's own
 * delay, with one encoding for label and dot: 0 untested, negative in progress, above 32767
 * offline, otherwise milliseconds. Touches that start in the right-hand test zone are tracked per
 * view until they end.
 */
package com.evretix.v2board.clash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.evretix.v2board.clash.design.component.ProxyViewState;

import java.util.WeakHashMap;

public final class NodeRowUi {
  private static final int BLUE = 0xFF196AC1, GRAY = 0xFF888888;
  /**
   * Weak keys, so views are not kept alive. An entry marks a gesture that began in the test zone.
   */
  private static final WeakHashMap<View, Boolean> testGestures = new WeakHashMap<>();

  public static void prepare(ProxyViewState state) {
    int delay = NodeProbe.delay(state.proxy.name, state.proxy.delay);
    // For example, a delay of 120 gives the label "    120 ms", with four leading spaces.
    state.delayText = "    " + (delay == 0 ? "未测试" : delay < 0 ? "测试中" : delay > 32767 ? "离线" : delay + " ms");
  }
  public static void draw(Canvas canvas, View view, ProxyViewState state) {
    float d = view.getResources().getDisplayMetrics().density;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(11 * d); p.setColor(BLUE);
    canvas.drawText("测试", view.getWidth() - 38 * d, view.getHeight() - 8 * d, p);
    int status = NodeProbe.delay(state.proxy.name, state.proxy.delay);
    // The dot is gray for untested or in progress, red for offline and green otherwise.
    p.setColor(status <= 0 ? GRAY : status > 32767 ? 0xFFF44336 : 0xFF4CAF50);
    canvas.drawCircle(view.getWidth() - 64 * d, view.getHeight() / 2f, 4 * d, p);
    if (state.selected) { p.setColor(Color.WHITE); canvas.drawCircle(10 * d, view.getHeight() / 2f, 6 * d, p); p.setColor(BLUE); p.setTextSize(10 * d); canvas.drawText("✓", 6 * d, view.getHeight() / 2f + 3.5f * d, p); }
  }
  public static boolean touch(View view, MotionEvent event, ProxyViewState state) {
    if (state == null) return false; float d = view.getResources().getDisplayMetrics().density;
    // The touch zone is the rightmost 90 dp, wider than the drawn label.
    boolean test = event.getX() >= view.getWidth() - 90 * d;
    int action = event.getActionMasked();
    // A down event claims the gesture only inside the zone, and any stale mark is cleared.
    if (action == MotionEvent.ACTION_DOWN) { if (test) testGestures.put(view, true); else testGestures.remove(view); return test; }
    if (!Boolean.TRUE.equals(testGestures.get(view))) return false;
    // A probe starts only if the finger lifts inside the zone; a cancel just clears the mark.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { testGestures.remove(view); if (action == MotionEvent.ACTION_UP && test) NodeProbe.start(view.getContext(), state.proxy.name, state, view); }
    return true;
  }
}
