/*
 * Stand-in for React Native's networking module: sends a JavaScript request with OkHttp and reports
 * it through the event emitter as didReceiveNetworkResponse, didReceiveNetworkData and
 * didCompleteNetworkResponse. The app's hooks run where it patches React Native: rewriteUrl before
 * sending, transform on each response body and recover first when a request fails. The callback's
 * public fields and the static access$200 have the names that recover reads by reflection.
 */
package com.facebook.react.modules.network;

import com.evretix.v2board.clash.NodeRemoteConfig;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class NetworkingModule extends ReactContextBaseJavaModule {
  private final OkHttpClient client = new OkHttpClient();
  private final Map<Integer, Call> requests = new ConcurrentHashMap<>();

  public NetworkingModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "Networking";
  }

  public void sendRequest(String url, int requestId) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    Call call = client.newCall(new Request.Builder().url(NodeRemoteConfig.rewriteUrl(url)).build());
    requests.put(requestId, call);
    call.enqueue(new RequestCallback(this, emitter, requestId));
  }

  static void access$200(NetworkingModule module, int requestId) {
    module.requests.remove(requestId);
  }

  public static final class RequestCallback implements okhttp3.Callback {
    public final NetworkingModule this$0;
    public final DeviceEventManagerModule.RCTDeviceEventEmitter val$eventEmitter;
    public final int val$requestId;

    RequestCallback(NetworkingModule module, DeviceEventManagerModule.RCTDeviceEventEmitter emitter, int requestId) {
      this$0 = module;
      val$eventEmitter = emitter;
      val$requestId = requestId;
    }

    @Override
    public void onFailure(Call call, IOException error) {
      if (NodeRemoteConfig.recover(this, call)) return;
      access$200(this$0, val$requestId);
      emit("didCompleteNetworkResponse", val$requestId, error.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
      access$200(this$0, val$requestId);
      String url = call.request().url().toString();
      try (Response body = response) {
        emit("didReceiveNetworkResponse", val$requestId, response.code(), Arguments.makeNativeMap(new HashMap<>()), url);
        emit("didReceiveNetworkData", val$requestId, NodeRemoteConfig.transform(url, body.body().string()));
        emit("didCompleteNetworkResponse", val$requestId, null);
      } catch (IOException error) {
        emit("didCompleteNetworkResponse", val$requestId, error.getMessage());
      }
    }

    private void emit(String name, Object... values) {
      val$eventEmitter.emit(name, Arguments.fromJavaArgs(values));
    }
  }
}
