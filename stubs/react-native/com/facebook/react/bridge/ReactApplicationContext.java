/*
 * Stand-in for React Native's ReactApplicationContext, the context its native modules share. The
 * host (ReactActivity) reports the current activity, its lifecycle and its results here, and the
 * listeners hear them; it keeps the native modules by their names. With no JavaScript engine, what
 * the event emitter sends is kept in events, one name and payload an entry, in order.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  public final List<Object[]> events = new CopyOnWriteArrayList<>();
  public final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private final List<BaseActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (name, data) -> events.add(new Object[] {name, data});
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addActivityEventListener(BaseActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public DeviceEventManagerModule.RCTDeviceEventEmitter getJSModule(Class<?> type) {
    return emitter;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule module : nativeModules.values()) if (type.isInstance(module)) return type.cast(module);
    return null;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    currentActivity = null;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (BaseActivityEventListener listener : activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data);
  }
}
