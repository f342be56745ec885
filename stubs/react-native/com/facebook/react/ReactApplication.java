/* Stand-in for React Native's ReactApplication: the application hands the host its ReactNativeHost. */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
