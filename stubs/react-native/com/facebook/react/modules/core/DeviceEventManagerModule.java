/* Stand-in for React Native's DeviceEventManagerModule: its emitter sends named events to JavaScript. */
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
