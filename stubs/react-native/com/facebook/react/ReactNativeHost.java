/*
 * Stand-in for React Native's ReactNativeHost: the application's host, which lists the packages
 * whose native modules React Native creates. It takes the application as React Native's does.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {
  }

  protected abstract List<ReactPackage> getPackages();
}
