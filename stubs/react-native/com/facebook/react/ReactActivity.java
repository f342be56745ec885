/*
 * Stand-in for React Native's ReactActivity, the host that would run the JavaScript app. It shows
 * an empty root view, creates the React context and the application's native modules once per
 * application, and hands the activity's resume, pause, destroy and results to that context.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivity extends Activity {
  private static ReactApplicationContext context;

  public static synchronized ReactApplicationContext reactContext(Application application) {
    if (context == null || context.getBaseContext() != application) {
      context = new ReactApplicationContext(application);
      context.nativeModules.addAll(((ReactApplication) application).createNativeModules(context));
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
