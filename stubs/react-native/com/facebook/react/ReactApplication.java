/*
 * Stand-in for React Native's ReactApplication and its packages: the application lists the native
 * modules that the host creates for the React context.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

public interface ReactApplication {
  List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext context);
}
