/*
 * Adds a floating support button to one activity and, when the button is tapped, shows a bottom
 * sheet dialog with a WebView that loads the support URL from NodeRemoteConfig. NodeSupport is a
 * single instance registered for activity lifecycle callbacks. It keeps one Panel per activity,
 * creating it on resume, hiding its dialog on pause and tearing it down on destroy. Config changes
 * post an update to every panel on the main thread. WebView file-chooser requests leave through
 * startActivityForResult with request code 21531 and come back through the static
 * onActivityResult, which routes the result to the owning panel.
 */
package com.evretix.v2board.clash;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

public final class NodeSupport implements Application.ActivityLifecycleCallbacks {
  /**
   * Set once by install; the static helpers treat null as not installed.
   */
  private static NodeSupport instance;

  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Keyed by activity; an entry is removed only in onActivityDestroyed, so every panel here is
   * either live or paused.
   */
  private final Map<Activity, Panel> panels = new HashMap<>();

  /**
   * Calling this again after a successful install does nothing. If the application context is not
   * an Application, instance stays null and a later call can try again.
   */
  public static synchronized void install(Context context) {
    if (instance != null) return;
    Context app = context.getApplicationContext();
    if (!(app instanceof Application)) return;
    instance = new NodeSupport();
    ((Application) app).registerActivityLifecycleCallbacks(instance);

    // Only a ReactApplicationContext gets result forwarding and reattachment on host resume; any
    // other context relies on the lifecycle callbacks alone.
    if (context instanceof ReactApplicationContext) {
      ReactApplicationContext reactContext = (ReactApplicationContext) context;
      reactContext.addActivityEventListener(new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
          NodeSupport.onActivityResult(activity, requestCode, resultCode, data);
        }
      });
      reactContext.addLifecycleEventListener(new LifecycleEventListener() {
        @Override
        public void onHostResume() {
          // Callbacks registered while the activity is already resumed do not fire until its next
          // resume, so the current activity is fetched and attached directly.
          attachCurrent(context);
        }

        @Override
        public void onHostPause() {
        }

        @Override
        public void onHostDestroy() {
        }
      });
    }

    // The listener only posts, so panel views are always updated on the main thread whichever
    // thread invokes it.
    NodeRemoteConfig.setSupportListener(() -> instance.ui.post(() -> {
      for (Panel panel : instance.panels.values()) panel.update();
    }));
    attachCurrent(context);
  }

  /**
   * Posted to the main thread; a missing getCurrentActivity method, a null result or any thrown
   * exception leaves things unchanged.
   */
  private static void attachCurrent(Context context) {
    instance.ui.post(() -> {
      try {
        // The current activity is looked up reflectively so any context type can be passed in.
        Object activity = context.getClass().getMethod("getCurrentActivity").invoke(context);
        if (activity instanceof Activity) instance.onActivityResumed((Activity) activity);
      } catch (Exception ignored) {
      }
    });
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Only that exact class gets a panel; for other activities the pause and destroy lookups find
    // nothing.
    if (!activity.getClass().getName().equals("com.evretix.v2board.clash.MainActivity")) return;
    Panel panel = panels.get(activity);
    if (panel == null) {
      panel = new Panel(activity);
      panels.put(activity, panel);
    }
    // Reusing an existing panel makes repeated resumes, including the reflective attach, harmless.
    panel.update();
  }

  @Override
  public void onActivityPaused(Activity activity) {
    Panel panel = panels.get(activity);
    // Pausing only hides the dialog; the WebView and its page are kept for the next open.
    if (panel != null) panel.close();
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Removed before destroy so the map never holds a destroyed panel.
    Panel panel = panels.remove(activity);
    if (panel != null) panel.destroy();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  /**
   * Returns true only when the result answered a panel's file chooser. It returns false for other
   * request codes, before install, or for an activity without a panel, so the caller can handle
   * those itself.
   */
  public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != 21531 || instance == null) return false;
    Panel panel = instance.panels.get(activity);
    if (panel == null) return false;
    panel.filesSelected(resultCode, data);
    return true;
  }

  /**
   * Three quarters of the visible height, multiplied in long so large inputs cannot overflow int,
   * and never below 1: 2000 gives 1500, 0 gives 1.
   */
  public static int panelHeight(int visibleHeight) {
    return Math.max(1, (int) ((long) visibleHeight * 3 / 4));
  }

  // Polyfills Object.hasOwn for WebViews that lack it.
  public static String compatibilityScript() {
    // The typeof guard and the wrapping function make repeated evaluation harmless, which matters
    // because Panel injects this many times per page.
    return "(function(){"
        + "if(typeof Object.hasOwn!=='function'){Object.defineProperty(Object,'hasOwn',"
        + "{value:function hasOwn(object,key){return Object.prototype.hasOwnProperty.call(object,key);},"
        + "writable:true,configurable:true});}"
        + "})();";
  }

  /**
   * True only for http or https in any letter case, with a host and no user-info part. A mailto
   * link, a relative path or a URL with user-info gives false; null or unparsable input throws
   * inside and also gives false.
   */
  public static boolean webUrl(String value) {
    try {
      URI uri = new URI(value);
      // A missing scheme maps to null, which the list never contains.
      return Arrays.asList("https", "http")
              .contains(uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT))
          && uri.getHost() != null
          && uri.getUserInfo() == null;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Per-activity state: the entry button placed in the content view, a lazily built dialog and
   * WebView, and a pending file-chooser callback. Every method is expected to run on the main
   * thread.
   */
  private static final class Panel {
    final Activity activity;
    final FrameLayout host;
    final Button entry;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ViewTreeObserver.OnGlobalLayoutListener layout;
    final ViewTreeObserver.OnPreDrawListener align;
    /**
     * Polls every 200 ms while the dialog shows and reapplies its size; it stops itself once the
     * dialog is hidden or the panel is destroyed.
     */
    final Runnable visibleLayout = new Runnable() {
      @Override
      public void run() {
        if (destroyed || dialog == null || !dialog.isShowing()) return;
        resize();
        ui.postDelayed(this, 200);
      }
    };

    /**
     * Built together with web in open and cleared together in clearWeb, so both are null or both
     * are set.
     */
    Dialog dialog;
    WebView web;
    /**
     * The URL last loaded into web; comparing against it avoids reloading the same page.
     */
    String url;
    boolean destroyed;
    /**
     * Last size applied to the dialog window; -1 forces the next resize to apply it again.
     */
    int lastWidth = -1;
    int lastHeight = -1;
    /**
     * Pending chooser callback; each one is answered exactly once, with null when nothing was
     * picked.
     */
    ValueCallback<Uri[]> files;

    Panel(Activity activity) {
      this.activity = activity;
      host = activity.findViewById(android.R.id.content);
      entry = new Button(activity);
      entry.setText("客服");
      entry.setTextSize(14);
      entry.setTextColor(Color.WHITE);
      entry.setContentDescription("在线客服");
      entry.setTag("v2khd-support-entry");
      entry.setPadding(0, 0, 0, 0);
      // Bottom-left placement with 16 dp margins; resize later raises the margin above anything
      // covering the bottom of the window.
      entry.setBackgroundDrawable(background(primary(), 24));
      FrameLayout.LayoutParams params =
          new FrameLayout.LayoutParams(dp(52), dp(48), Gravity.LEFT | Gravity.BOTTOM);
      params.leftMargin = dp(16);
      params.bottomMargin = dp(16);
      host.addView(entry, params);
      entry.setOnClickListener(v -> {
        String target = NodeRemoteConfig.supportUrl();
        if (target != null) {
          open(target);
          // Called only after the panel opens, and only when a URL exists.
          NodeRemoteConfig.refreshSupport(null);
        }
      });
      // Stored in fields so destroy can remove exactly these listener objects.
      layout = this::resize;
      align = () -> {
        alignEntry();
        // Returning true lets the frame draw, so the entry is realigned before every frame.
        return true;
      };
      host.getViewTreeObserver().addOnGlobalLayoutListener(layout);
      host.getViewTreeObserver().addOnPreDrawListener(align);
      update();
    }

    int dp(int value) {
      // Rounds after scaling; at density 2.75, 16 gives 44.
      return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    int primary() {
      int id = activity.getResources().getIdentifier("color_clash", "color", activity.getPackageName());
      // The color is resolved by name at runtime; getIdentifier returns 0 when it does not exist,
      // and then a fixed blue is used.
      return id == 0 ? Color.rgb(5, 101, 208) : activity.getResources().getColor(id);
    }

    GradientDrawable background(int color, int radius) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(color);
      drawable.setCornerRadius(dp(radius));
      return drawable;
    }

    void compatibility(WebView view) {
      // Only the current WebView is injected; callbacks from a replaced or destroyed view are
      // ignored.
      if (!destroyed && web == view) view.evaluateJavascript(compatibilityScript(), null);
    }

    void update() {
      if (destroyed) return;
      String target = NodeRemoteConfig.supportUrl();
      // The button shows only when a URL exists and the dialog is not on screen.
      entry.setVisibility(target != null && (dialog == null || !dialog.isShowing())
          ? View.VISIBLE : View.GONE);
      if (target == null) {
        // With no URL the WebView is fully torn down and url forgotten, so a later URL always
        // loads fresh.
        close();
        clearWeb();
        url = null;
      } else if (dialog != null && dialog.isShowing() && !target.equals(url)) {
        open(target);
      }
      resize();
    }

    void open(String value) {
      // Values that are not http or https are refused, so a mailto or malformed config URL makes
      // the button do nothing.
      if (destroyed || activity.isFinishing() || !webUrl(value)) return;
      if (dialog == null) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundDrawable(background(Color.WHITE, 12));
        sheet.setTag("v2khd-support-panel");

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), 0, dp(4), 0);
        header.setBackgroundColor(primary());
        TextView title = new TextView(activity);
        title.setText("在线客服");
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        button(header, "\u2197", "在浏览器中打开",
            () -> external(url));
        button(header, "\u21bb", "刷新客服",
            () -> web.reload());
        button(header, "\u00d7", "关闭客服",
            () -> close());

        sheet.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        web = new WebView(activity);
        web.setTag("v2khd-support-web");
        web.setBackgroundColor(Color.WHITE);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // JavaScript and DOM storage are on; file and content access and script-opened windows are
        // off.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String page, Bitmap icon) {
            // Injected at start, on each script resource, on progress and at finish, so the
            // polyfill is in place early and stays in place through later page loads.
            compatibility(view);
          }

          @Override
          public void onLoadResource(WebView view, String resource) {
            try {
              // getPath drops the query, so a path ending in .js followed by a query string still
              // matches; bad URIs are ignored.
              String path = new URI(resource).getPath();
              if (path != null && path.endsWith(".js")) compatibility(view);
            } catch (Exception ignored) {
            }
          }

          @Override
          public void onPageFinished(WebView view, String page) {
            compatibility(view);
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String target) {
            // Returning false loads http and https in place; mailto goes to an outside app and
            // anything else is blocked.
            if (webUrl(target)) return false;
            if (target != null && target.startsWith("mailto:")) external(target);
            return true;
          }

          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error always cancels the load.
            handler.cancel();
          }
        });
        web.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int progress) {
            compatibility(view);
          }

          @Override
          public boolean onShowFileChooser(
              WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An earlier unanswered callback is completed with null before it is replaced.
            if (files != null) files.onReceiveValue(null);
            files = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
            String[] types = params.getAcceptTypes();
            ArrayList<String> accepted = new ArrayList<>();
            if (types != null) {
              for (String type : types) {
                if (type != null && type.matches("[A-Za-z0-9.+_-]+/(?:[A-Za-z0-9.+_-]+|\\*)")) {
                  accepted.add(type);
                }
              }
            }
            if (accepted.size() == 1) intent.setType(accepted.get(0));
            else if (!accepted.isEmpty())
              intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted.toArray(new String[0]));
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            try {
              // This code must match the check in onActivityResult.
              activity.startActivityForResult(intent, 21531);
            } catch (ActivityNotFoundException e) {
              // Without a picker the callback is answered with null so the page is not left
              // waiting.
              files.onReceiveValue(null);
              files = null;
              Toast.makeText(activity, "没有可用的文件选择器，请使用浏览器打开客服",
                  Toast.LENGTH_LONG).show();
            }
            return true;
          }
        });
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        sheet.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(sheet);

        Window window = dialog.getWindow();
        // A transparent window lets the sheet's rounded corners show; the sheet sits at the bottom
        // and the keyboard starts hidden and resizes the window.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.15f;
        window.setAttributes(params);
        // Both down and up of Back are consumed, but only up acts: it goes back in history, or
        // closes when there is none.
        dialog.setOnKeyListener((target, keyCode, event) -> {
          if (keyCode != KeyEvent.KEYCODE_BACK) return false;
          if (event.getAction() == KeyEvent.ACTION_UP) {
            if (web.canGoBack()) web.goBack();
            else close();
          }
          return true;
        });
        // Cancelling, for example by touching outside, hides rather than dismisses, so the page is
        // kept.
        dialog.setOnCancelListener(target -> close());
        sheet.getViewTreeObserver().addOnGlobalLayoutListener(this::resize);
      }
      // Reopening with the same URL keeps the page and its state.
      if (!value.equals(url)) {
        url = value;
        web.loadUrl(value);
      }
      // Pairs with the onPause in close.
      web.onResume();
      dialog.show();
      entry.setVisibility(View.GONE);
      // Forces the size to be applied again to the freshly shown window.
      lastWidth = -1;
      resize();
      // Removing first ensures only one polling loop runs.
      ui.removeCallbacks(visibleLayout);
      ui.post(visibleLayout);
    }

    void button(LinearLayout parent, String text, String label, Runnable action) {
      Button item = new Button(activity);
      item.setText(text);
      item.setTextColor(Color.WHITE);
      item.setTextSize(20);
      item.setBackgroundColor(Color.TRANSPARENT);
      item.setPadding(0, 0, 0, 0);
      item.setContentDescription(label);
      item.setOnClickListener(v -> action.run());
      parent.addView(item, new LinearLayout.LayoutParams(dp(42), dp(48)));
    }

    void external(String value) {
      // Only http, https or mailto values leave the app; null is ignored.
      if (value == null || (!webUrl(value) && !value.startsWith("mailto:"))) return;
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))
            .addCategory(Intent.CATEGORY_BROWSABLE));
      } catch (ActivityNotFoundException ignored) {
        Toast.makeText(activity, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
      }
    }

    void filesSelected(int resultCode, Intent data) {
      ValueCallback<Uri[]> callback = files;
      // Cleared before use, so a callback can never be answered twice.
      files = null;
      if (callback == null) return;
      // Keeps only content URIs from both the single result and the clip list, removing duplicates
      // and keeping order; a cancel or an empty pick answers null.
      LinkedHashSet<Uri> values = new LinkedHashSet<>();
      if (resultCode == Activity.RESULT_OK && data != null) {
        if (data.getData() != null && "content".equals(data.getData().getScheme())) {
          values.add(data.getData());
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
          for (int index = 0; index < clip.getItemCount(); index++) {
            Uri item = clip.getItemAt(index).getUri();
            if (item != null && "content".equals(item.getScheme())) values.add(item);
          }
        }
      }
      callback.onReceiveValue(values.isEmpty() ? null : values.toArray(new Uri[0]));
      // Starting the picker paused the activity, which hid the dialog, so it is shown again if its
      // URL is still current.
      if (!destroyed && url != null && url.equals(NodeRemoteConfig.supportUrl())) open(url);
    }

    View actionAnchor(View view, int idTag, String marker) {
      // Depth-first search for the first shown view whose tag under key idTag equals marker; idTag
      // 0 never matches, so the search returns null.
      if (idTag != 0 && marker.equals(view.getTag(idTag)) && view.isShown()) return view;
      if (!(view instanceof ViewGroup)) return null;
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); ++index) {
        View found = actionAnchor(group.getChildAt(index), idTag, marker);
        if (found != null) return found;
      }
      return null;
    }

    // Aligns the entry vertically with the connect action and mirrors the account action
    // horizontally around it.
    void alignEntry() {
      if (destroyed) return;
      // If this id does not exist the lookup gives 0, no anchor is found and any translation is
      // reset.
      int idTag = activity.getResources().getIdentifier(
          "view_tag_native_id", "id", activity.getPackageName());
      View connect = actionAnchor(host, idTag, "v2khd-connect-action");
      View account = actionAnchor(host, idTag, "v2khd-account-action");
      if (connect == null || connect.getHeight() <= 0 || entry.getHeight() <= 0) {
        if (entry.getTranslationY() != 0.0f) entry.setTranslationY(0.0f);
        if (entry.getTranslationX() != 0.0f) entry.setTranslationX(0.0f);
        return;
      }
      int[] connectPosition = new int[2];
      int[] entryPosition = new int[2];
      connect.getLocationOnScreen(connectPosition);
      entry.getLocationOnScreen(entryPosition);
      // Difference between vertical centers; screen positions include the current translation, so
      // adding delta converges. Connect center 1800 and entry center 1850 give -50, moving the
      // entry up 50.
      float delta = connectPosition[1] + connect.getHeight() / 2f
          - entryPosition[1] - entry.getHeight() / 2f;
      // The half-pixel threshold stops repeated tiny adjustments on every frame.
      if (Math.abs(delta) > 0.5f) entry.setTranslationY(entry.getTranslationY() + delta);
      if (account == null || account.getWidth() <= 0) {
        if (entry.getTranslationX() != 0.0f) entry.setTranslationX(0.0f);
        return;
      }
      int[] accountPosition = new int[2];
      account.getLocationOnScreen(accountPosition);
      // The target entry center is 2 × connect center − account center, the account mirrored
      // across the connect action. Connect at 540 and account at 900 give 180; an entry center of
      // 100 gives +80.
      float centerDelta =
          (connectPosition[0] + connect.getWidth() / 2f) * 2
              - (accountPosition[0] + account.getWidth() / 2f)
              - entryPosition[0] - entry.getWidth() / 2f;
      if (Math.abs(centerDelta) > 0.5f) entry.setTranslationX(entry.getTranslationX() + centerDelta);
    }

    void resize() {
      if (destroyed) return;
      Rect visible = new Rect();
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
      if (visible.width() <= 0 || visible.height() <= 0) return;
      int[] location = new int[2];
      host.getLocationOnScreen(location);
      FrameLayout.LayoutParams params =
          (FrameLayout.LayoutParams) entry.getLayoutParams();
      // How far the host extends below the visible frame, for example behind the keyboard. Host
      // bottom 2400 and visible bottom 1600 lift the button by 800 px plus 16 dp.
      int obscured = Math.max(0, location[1] + host.getHeight() - visible.bottom);
      int margin = dp(16) + obscured;
      if (params.bottomMargin != margin) {
        params.bottomMargin = margin;
        entry.setLayoutParams(params);
      }
      if (dialog == null || !dialog.isShowing()) return;
      // The dialog gets the visible width minus 24 dp and three quarters of the visible height,
      // and is applied only when either value changes.
      int width = Math.max(1, visible.width() - dp(24));
      int height = panelHeight(visible.height());
      if (width == lastWidth && height == lastHeight) return;
      lastWidth = width;
      lastHeight = height;
      WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
      attributes.width = width;
      attributes.height = height;
      // Zero offset keeps the window flush with its bottom gravity.
      attributes.y = 0;
      dialog.getWindow().setAttributes(attributes);
    }

    void close() {
      // Hides instead of dismissing, keeping the WebView and page, and brings back the button if a
      // URL still exists.
      ui.removeCallbacks(visibleLayout);
      if (dialog != null) {
        dialog.hide();
        web.onPause();
      }
      if (!destroyed) {
        entry.setVisibility(NodeRemoteConfig.supportUrl() == null ? View.GONE : View.VISIBLE);
      }
    }

    void clearWeb() {
      // Answers any pending chooser before tearing down; the view is detached from its parent
      // before destroy, and the nulls make the next open build a new dialog.
      ui.removeCallbacks(visibleLayout);
      if (files != null) {
        files.onReceiveValue(null);
        files = null;
      }
      if (web == null) return;
      dialog.dismiss();
      ((ViewGroup) web.getParent()).removeView(web);
      web.stopLoading();
      web.destroy();
      web = null;
      dialog = null;
    }

    void destroy() {
      // Set first so callbacks fired during teardown return early; the panel cannot be used after
      // this.
      destroyed = true;
      host.getViewTreeObserver().removeGlobalOnLayoutListener(layout);
      host.getViewTreeObserver().removeOnPreDrawListener(align);
      clearWeb();
      host.removeView(entry);
    }
  }
}
