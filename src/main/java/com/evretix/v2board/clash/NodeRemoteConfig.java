/*
 * Reads a bundled JSON settings asset, then polls an object-storage URL on one background thread
 * and turns each reply, plain or AES-GCM encrypted, into a small JSON holding an API origin and an
 * optional support link. The decoded config is kept in memory and in shared preferences under a
 * key built from the storage settings, so a later start can use it before the first poll succeeds.
 * rewriteUrl swaps any origin seen so far for the current one, and recover answers a failed React
 * Native request for the storage URL with the cached copy. install must run first; the other entry
 * points check settings or cached and otherwise do nothing.
 */
package com.evretix.v2board.clash;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Loads the brand's remote config from object storage and redirects API requests to its origin. */
public final class NodeRemoteConfig {
  /**
   * Parsed asset JSON. It is set before the storage URL is checked, so after any parse it stays
   * non-null and install never retries.
   */
  private static volatile JSONObject settings;
  /**
   * Decoded config text holding "api" and maybe "support"; null until a decode succeeds or a
   * cached copy is loaded.
   */
  private static volatile String cached;
  private static volatile Runnable supportListener;
  /**
   * Every API origin accepted in this process, so URLs built against an older origin still get
   * rewritten. It is never cleared.
   */
  private static final Set<String> origins = Collections.synchronizedSet(new HashSet<String>());
  /**
   * A single thread, so polls and refreshSupport tasks run one after another and never overlap.
   */
  private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private static Context context;

  public static synchronized void install(Context value) {
    if (settings != null) return;
    try {
      context = value.getApplicationContext();
      JSONObject source = new JSONObject(read(context.getAssets().open("brand-remote.json")));
      settings = source;
      URI storage = new URI(source.optString("objectStorageUrl"));
      // The storage URL must be http or https with a host and no user-info. Otherwise nothing is
      // cached or polled.
      if (!Arrays.asList("https", "http").contains(storage.getScheme()) || storage.getHost() == null || storage.getUserInfo() != null) return;
      cached = context.getSharedPreferences("remote-config", Context.MODE_PRIVATE).getString(cacheKey(), null);
      // The origin of the stored config is recorded so requests still aimed at it are rewritten.
      if (cached != null) origins.add(new JSONObject(cached).getString("api"));
      // The interval has a floor of 15 seconds and defaults to 60, so a value of 5 becomes 15.
      int interval = Math.max(15, source.optInt("configRefreshSeconds", 60));
      // An initial delay of 0 fetches at once. Each later run starts a fixed delay after the
      // previous one ends.
      worker.scheduleWithFixedDelay(NodeRemoteConfig::refresh, 0, interval, TimeUnit.SECONDS);
    } catch (Exception error) {
      Log.w("NodeRemoteConfig", "Remote config initialization failed");
    }
  }

  private static String cacheKey() {
    // Changing the URL, the mode or the key yields a new key, so a config stored under older
    // settings is never reused.
    return settings.optString("objectStorageUrl") + ":" + settings.optString("remoteConfigEncryption") + ":" + settings.optString("remoteConfigKey");
  }

  private static String read(InputStream input) throws IOException {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;) {
        output.write(buffer, 0, read);
        // The size check runs after each chunk, so up to one more 4096-byte buffer is read before
        // the error is thrown.
        if (output.size() > 65536) throw new IOException("Remote config too large");
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      input.close();
    }
  }

  /**
   * Rejects anything other than an http or https URL with a host and no user-info, query or
   * fragment. A path may remain, but trailing slashes are cut, so a path ending in "//" loses
   * both.
   */
  public static String validOrigin(String value) throws Exception {
    URI uri = new URI(value);
    if (!Arrays.asList("https", "http").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null || uri.getQuery() != null) {
      throw new IOException("Invalid API URL");
    }
    return value.replaceAll("/+$", "");
  }

  /**
   * Accepts either an envelope carrying the format marker, which is decrypted, or plain JSON,
   * which is refused when the mode is "aes-256-gcm". The output keeps only api and the normalized
   * support object.
   */
  public static String decode(String text, String mode, String key) throws Exception {
    if (text.length() > 65536) throw new IOException("Remote config too large");
    JSONObject source = new JSONObject(text);
    JSONObject payload = source;
    if ("v2khd.remote-config".equals(source.optString("format"))) {
      if (source.getInt("version") != 1 || !"A256GCM".equals(source.getString("alg"))) throw new IOException("Unsupported remote config");
      byte[] secret = base64(key), iv = base64(source.getString("iv")), encrypted = base64(source.getString("ciphertext"));
      // A 32-byte key gives AES-256 and a 12-byte IV fits GCM. At least 17 bytes means the 16-byte
      // tag plus at least one byte of plaintext.
      if (secret.length != 32 || iv.length != 12 || encrypted.length < 17) throw new IOException("Invalid encryption parameters");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
      // The associated data must match what was used when encrypting, or doFinal fails tag
      // verification.
      cipher.updateAAD("v2khd.remote-config:v1".getBytes(StandardCharsets.UTF_8));
      payload = new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    } else if ("aes-256-gcm".equals(mode)) {
      throw new IOException("Encrypted config required");
    }
    JSONObject result = new JSONObject().put("api", validOrigin(payload.getString("api")));
    JSONObject support = normalizeSupport(payload.optJSONObject("support"));
    if (support != null) result.put("support", support);
    return result.toString();
  }

  public static JSONObject normalizeSupport(JSONObject value) {
    try {
      // Only an explicit false disables support; a missing "enabled" passes. Any exception below
      // also yields null.
      if (value == null || Boolean.FALSE.equals(value.opt("enabled"))) return null;
      String provider = value.optString("provider");
      String link = value.optString("url").trim();
      if (!Arrays.asList("crisp", "custom", "url").contains(provider) || link.length() > 4096) return null;
      URI uri = new URI(link);
      // The scheme is compared case-insensitively, so "HTTPS" passes here.
      if (!Arrays.asList("https", "http").contains(uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT)) || uri.getHost() == null || uri.getUserInfo() != null) return null;
      if ("crisp".equals(provider)) {
        String id = null;
        // For "crisp" the link must use https, exactly that host and exactly that path.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"go.crisp.chat".equalsIgnoreCase(uri.getHost()) || !"/chat/embed/".equals(uri.getPath())) return null;
        // The first website_id parameter wins and its value is percent-decoded. A key with no "="
        // gives a null id and a rejection.
        for (String part : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
          String[] entry = part.split("=", 2);
          if ("website_id".equals(URLDecoder.decode(entry[0], "UTF-8"))) {
            id = entry.length == 2 ? URLDecoder.decode(entry[1], "UTF-8") : null;
            break;
          }
        }
        // The id must have the 8-4-4-4-12 hex shape, in any letter case.
        if (id == null || !id.matches("(?i)[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}")) return null;
      }
      // Provider "url" comes out as "custom", and toASCIIString percent-encodes any non-ASCII
      // characters.
      return new JSONObject().put("provider", "crisp".equals(provider) ? "crisp" : "custom").put("url", uri.toASCIIString());
    } catch (Exception error) {
      return null;
    }
  }

  public static String supportUrl() {
    try {
      // Normalizes again on each call, so a link that fails the rules gives null even when it is
      // cached.
      JSONObject support = normalizeSupport(new JSONObject(cached == null ? "{}" : cached).optJSONObject("support"));
      return support != null ? support.getString("url") : null;
    } catch (Exception error) {
      return null;
    }
  }

  public static void setSupportListener(Runnable listener) {
    supportListener = listener;
  }

  public static void refreshSupport(Runnable listener) {
    // Queued behind any poll already running. The listener runs after refresh whether or not the
    // fetch worked.
    worker.execute(() -> {
      refresh();
      if (listener != null) listener.run();
    });
  }

  private static byte[] base64(String value) throws Exception {
    // Only padded standard-alphabet Base64 passes, so URL-safe letters, whitespace or missing
    // padding are rejected.
    if (value == null || !value.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) throw new IOException("Invalid Base64");
    return Base64.decode(value, Base64.NO_WRAP);
  }

  public static boolean storage(String url) {
    if (settings == null) return false;
    try {
      URI left = new URI(url), right = new URI(settings.getString("objectStorageUrl"));
      // Scheme, authority and path must match exactly, and the queries must match after "t="
      // parameters are removed, so a timestamped poll URL still matches the base URL.
      return Objects.equals(left.getScheme(), right.getScheme()) && Objects.equals(left.getRawAuthority(), right.getRawAuthority())
          && Objects.equals(left.getRawPath(), right.getRawPath()) && Objects.equals(stripTime(left.getRawQuery()), stripTime(right.getRawQuery()));
    } catch (Exception error) {
      return false;
    }
  }

  private static String stripTime(String query) {
    if (query == null) return "";
    StringBuilder result = new StringBuilder();
    for (String part : query.split("&")) {
      // Only parameters named exactly t are dropped; for example "a=1&t=5&b=2" becomes "a=1&b=2".
      if (!part.startsWith("t=")) {
        if (result.length() > 0) result.append("&");
        result.append(part);
      }
    }
    return result.toString();
  }

  /**
   * Synchronized so the origin, memory and preference updates from the poller and callers do not
   * interleave. On failure the last good config is returned, and an error is thrown only when none
   * exists.
   */
  public static synchronized String transform(String url, String text) throws IOException {
    if (!storage(url)) return text;
    try {
      String value = decode(text, settings.optString("remoteConfigEncryption"), settings.optString("remoteConfigKey"));
      origins.add(new JSONObject(value).getString("api"));
      cached = value;
      // apply writes in the background, so the in-memory copy is current before the file is.
      context.getSharedPreferences("remote-config", Context.MODE_PRIVATE).edit().putString(cacheKey(), value).apply();
      // Read once so a concurrent setSupportListener cannot swap the listener between the check
      // and the call.
      Runnable listener = supportListener;
      if (listener != null) listener.run();
      return value;
    } catch (Exception error) {
      if (cached == null) throw new IOException("Remote configuration verification failed");
      return cached;
    }
  }

  public static String rewriteUrl(String url) {
    // Works only in "objectStorage" mode once a config exists, and never rewrites the storage URL
    // itself.
    if (settings == null || !"objectStorage".equals(settings.optString("mode")) || cached == null || storage(url)) return url;
    try {
      String api = new JSONObject(cached).getString("api");
      String path = settings.optString("path", "/api/v1");
      // A synchronized set still needs its own lock while it is iterated.
      synchronized (origins) {
        for (String origin : origins) {
          String prefix = origin + path;
          // The prefix must end the URL or be followed by "/" or "?", so "/api/v10" does not match
          // "/api/v1". For example, an old origin plus "/api/v1/user?x" becomes the current api
          // plus "/api/v1/user?x".
          if (url.startsWith(prefix + "/") || url.equals(prefix) || url.startsWith(prefix + "?")) return api + url.substring(origin.length());
        }
      }
    } catch (Exception ignored) {}
    return url;
  }

  /** Answers a failed React Native network request for the storage URL with the cached config. */
  public static boolean recover(Object request, Object call) {
    if (cached == null) return false;
    try {
      Class<?> callClass = Class.forName("okhttp3.Call");
      // Cancelled calls are left alone.
      if (Boolean.TRUE.equals(callClass.getMethod("isCanceled").invoke(call))) return false;
      Object okhttpRequest = callClass.getMethod("request").invoke(call);
      String url = String.valueOf(okhttpRequest.getClass().getMethod("url").invoke(okhttpRequest));
      if (!storage(url)) return false;
      Class<?> owner = request.getClass();
      // These fields are read by name from the request object through reflection.
      Object emitter = owner.getField("val$eventEmitter").get(request);
      int requestId = owner.getField("val$requestId").getInt(request);
      Object module = owner.getField("this$0").get(request);
      Method remove = module.getClass().getDeclaredMethod("access$200", module.getClass(), int.class);
      remove.setAccessible(true);
      remove.invoke(null, module, requestId);
      Object headers = Class.forName("com.facebook.react.bridge.Arguments").getMethod("makeNativeMap", Map.class).invoke(null, new HashMap<String, Object>());
      // The three events go out in order: response with status 200 and empty headers, data holding
      // the cached text, then completion with no error, so the JavaScript side sees a normal
      // success.
      emit(emitter, "didReceiveNetworkResponse", new Object[] {requestId, 200, headers, url});
      emit(emitter, "didReceiveNetworkData", new Object[] {requestId, cached});
      emit(emitter, "didCompleteNetworkResponse", new Object[] {requestId, null});
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  private static void emit(Object emitter, String name, Object[] values) throws Exception {
    // The array is wrapped in another array so it is passed as one argument and not spread as
    // varargs.
    Object body = Class.forName("com.facebook.react.bridge.Arguments").getMethod("fromJavaArgs", Object[].class).invoke(null, new Object[] {values});
    Class.forName("com.facebook.react.modules.core.DeviceEventManagerModule$RCTDeviceEventEmitter").getMethod("emit", String.class, Object.class).invoke(emitter, name, body);
  }

  private static void refresh() {
    HttpURLConnection connection = null;
    try {
      String base = settings.getString("objectStorageUrl");
      // The "t" timestamp makes each fetch URL unique, and NO_PROXY sends the fetch directly,
      // bypassing any proxy.
      URL url = new URL(base + (base.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis());
      connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
      connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setUseCaches(false);
      // transform gets the base URL so storage() matches it. Non-200 replies and errors are
      // ignored, and the next run tries again.
      if (connection.getResponseCode() == 200) transform(base, read(connection.getInputStream()));
    } catch (Exception ignored) {
    } finally { if (connection != null) connection.disconnect(); }
  }
}
