/*
 * Stand-in for React Native's ReactActivity, the host that would run the JavaScript app. It shows
 * an empty root view, creates the React context once per application with the native modules of the
 * packages that the application's ReactNativeHost lists and its own NetworkingModule, kept by their
 * names, and hands the activity's resume, pause, destroy and results to that context.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModule;

public class ReactActivity extends Activity {
  private static ReactApplicationContext context;

  public static synchronized ReactApplicationContext reactContext(Application application) {
    if (context == null || context.getBaseContext() != application) {
      context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : ((ReactApplication) application).getReactNativeHost().getPackages())
        for (NativeModule module : reactPackage.createNativeModules(context)) context.nativeModules.put(module.getName(), module);
      NativeModule networking = new NetworkingModule(context);
      context.nativeModules.put(networking.getName(), networking);
    }
    return context;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new FrameLayout(this));
    reactContext(getApplication());
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext(getApplication()).onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    reactContext(getApplication()).onHostPause();
  }

  @Override
  protected void onDestroy() {
    reactContext(getApplication()).onHostDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext(getApplication()).onActivityResult(this, requestCode, resultCode, data);
  }
}
