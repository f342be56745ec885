/*
 * Bridges React Native calls to the native proxy core and its VPN services, and reaches most core
 * and app classes through reflection by name. The install method copies the routing databases and
 * registers the activity listener. The connect method asks for VPN consent with request code 1000,
 * and that result comes back through onActivityResult to start the service. The dispatch method
 * runs named worker methods on two executors, and ensurePreview loads the active profile into the
 * core while the VPN is off. The subscription method turns panel config links into the user's
 * subscription link. The picker callback and the preview cache are process-wide state held in the
 * companion.
 */
package com.evretix.v2board.clash

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.evretix.v2board.clash.common.Global
import com.evretix.v2board.clash.design.dialog.runBlocking
import com.evretix.v2board.clash.design.dialog.startClashService
import com.evretix.v2board.clash.design.dialog.stopClashService
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Registered by install as an activity listener on the React context, so it receives every
 * activity result, including ones it ignores.
 */
class NodeRuntime private constructor(private val context: ReactApplicationContext) : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the VPN consent request that connect starts uses code 1000, so all other results
        // are left alone.
        if (requestCode != 1000) return
        // With consent the service is started at once; a refusal only shows a toast, and the
        // enable_vpn preference set by connect stays true.
        if (resultCode == Activity.RESULT_OK) startClashService(context)
        else Toast.makeText(context, "未获 VPN 权限，连接尚未启动", Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Maps each profile key to the elapsedRealtime of its last accepted update; it is
         * concurrent because dispatch writes it on the caller's thread while failed workers remove
         * entries from executor threads.
         */
        private val updates = ConcurrentHashMap<String, Long>()
        /**
         * A single thread, so profile operations run one at a time in the order they were
         * submitted.
         */
        private val profileWork = Executors.newSingleThreadExecutor()
        /**
         * Queries have their own two threads, so a long profile operation does not hold them up.
         */
        private val queryWork = Executors.newFixedThreadPool(2)
        /**
         * The pending picker callback; pickerClosed answers it at most once and then clears it.
         */
        private var pickerCallback: Callback? = null
        /**
         * These three fields record the last profile that ensurePreview loaded successfully; they
         * are only touched inside that synchronized method.
         */
        private var previewProfile: String? = null
        private var previewModified = 0L
        private var previewOverrides: String? = null
        @JvmStatic
        fun openPicker(module: ReactContextBaseJavaModule, callback: Callback) {
            // Without a current activity no picker opens and the callback is never invoked.
            val activity = module.currentActivity ?: return
            activity.runOnUiThread {
                // Any earlier callback that is still waiting is answered first with no selection,
                // so each callback gets exactly one answer.
                pickerClosed("")
                pickerCallback = callback
                activity.startActivity(Intent().setClassName(activity, "com.evretix.v2board.clash.ProxyActivity"))
            }
        }
        @JvmStatic
        fun pickerClosed(selected: String?) {
            // Later calls find null and return, so only the first close after openPicker is
            // delivered.
            val callback = pickerCallback ?: return
            pickerCallback = null
            try {
                val result = HashMap<String, String>()
                // A null or empty selection gives an empty map, which reaches JavaScript without a
                // selectName key.
                selected?.takeIf { it.isNotEmpty() }?.let { result["selectName"] = it }
                // makeNativeMap is looked up by reflection and called statically; if that fails,
                // the callback is dropped because it has already been cleared.
                val arguments = Class.forName("com.facebook.react.bridge.Arguments")
                callback.invoke(arguments.getMethod("makeNativeMap", MutableMap::class.java).invoke(null, result))
            } catch (error: Exception) {
                Log.w("NodeRuntime", "Unable to deliver node selection")
            }
        }
        @JvmStatic
        fun dispatch(module: ReactContextBaseJavaModule, name: String, args: Array<Any?>) {
            // Only updateProfile$worker calls are rate limited, keyed by the string form of their
            // first argument, so that call needs at least one argument.
            val key = if (name == "updateProfile\$worker") args[0].toString() else null
            // The same profile is updated at most once a minute
            key?.let {
                val current = SystemClock.elapsedRealtime()
                // putIfAbsent returns null on the first call, which then passes. If the last
                // accepted call was at 100000 ms, a call at 130000 gives 30000 < 60000 and is
                // dropped silently. A call at 170000 passes and refreshes the stamp.
                updates.putIfAbsent(it, current)?.let { last ->
                    if (current - last < 60_000L) return
                    updates[it] = current
                }
            }
            // Names beginning with queryTunnel or querySelect go to the query pool; everything
            // else is serialized on profileWork.
            val work = if (name.startsWith("queryTunnel") || name.startsWith("querySelect")) queryWork else profileWork
            work.execute {
                try {
                    // Takes the first public method with that name, so overloads are not told
                    // apart; the arguments must fit its parameters or invoke throws into the
                    // catch.
                    val method = module.javaClass.methods.firstOrNull { it.name == name }
                        ?: throw IllegalStateException("Missing native worker")
                    method.invoke(module, *args)
                } catch (error: Exception) {
                    // Removing the stamp on failure lets the user retry at once instead of waiting
                    // out the minute.
                    key?.let { updates.remove(it) }
                    Log.w("NodeRuntime", "Native profile operation failed: $name")
                    // The worker runs on an executor thread, so the toast is posted to the main
                    // looper.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(module.reactApplicationContext, "配置操作未完成，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        @JvmStatic
        fun connected(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            return manager.getRunningServices(100).any {
                it.service.className == "com.evretix.v2board.clash.service.TunService"
            }
        }
        @JvmStatic
        fun connectionState(module: ReactContextBaseJavaModule, callback: Callback) {
            // The state reaches JavaScript as the string "true" or "false", not as a boolean.
            callback.invoke(connected(module.reactApplicationContext).toString())
        }
        @JvmStatic
        fun disconnect(module: ReactContextBaseJavaModule) {
            val context = module.reactApplicationContext
            // The helper is called first, and then both services are also stopped directly by
            // class name.
            stopClashService(context)
            context.stopService(Intent().setClassName(context, "com.evretix.v2board.clash.service.TunService"))
            context.stopService(Intent().setClassName(context, "com.evretix.v2board.clash.service.ClashService"))
        }
        // Loads the active profile into the core while the VPN is off, so its groups can be listed
        @JvmStatic
        @Synchronized
        fun ensurePreview(profileManager: Any?) {
            // Stage records how far the preview got, so the log line shows which step failed
            // without logging any data.
            var stage = 0
            try {
                val application = Global.application
                val bridgeObject = Class.forName("com.evretix.v2board.clash.core.bridge.Bridge")
                    .getField("INSTANCE").get(null)
                val bridge = bridgeObject.javaClass
                // Group names are read before the connection check and are kept for the cache test
                // below.
                val groups = bridge.getMethod("nativeQueryGroupNames", Boolean::class.javaPrimitiveType)
                    .invoke(bridgeObject, false) as String
                // While the VPN runs, the service already owns the core, so nothing is loaded
                // here.
                if (connected(application)) return
                stage = 1
                // The profile manager must have a public store field with getActiveProfile; a
                // null profile manager throws here and is logged at stage 1.
                val store = profileManager!!.javaClass.getField("store").get(profileManager)
                // With no active profile, or without its config.yaml, there is nothing to preview.
                val active = store.javaClass.getMethod("getActiveProfile").invoke(store) as UUID? ?: return
                val directory = File(File(application.filesDir, "imported"), active.toString())
                if (!File(directory, "config.yaml").isFile) return
                val modified = File(directory, "config.yaml").lastModified()
                NodeBootstrap.prepare(bridgeObject, directory.absolutePath)
                // Override slots 0 and 1 are joined, so a change in either one invalidates the
                // cache.
                val overrides = bridge.getMethod("nativeReadOverride", Integer.TYPE).invoke(bridgeObject, 0).toString() +
                    "\n" + bridge.getMethod("nativeReadOverride", Integer.TYPE).invoke(bridgeObject, 1).toString()
                // The load is skipped only if the core already lists groups and the profile id,
                // the config modification time and the overrides all match the last successful
                // load; an empty group list forces a reload even when the cache matches.
                if (JSONArray(groups).length() > 0 && active.toString() == previewProfile &&
                    modified == previewModified && overrides == previewOverrides) return
                // The routing databases are put in place before the core loads the profile.
                ensureGeo(application)
                val latch = CountDownLatch(1)
                val failed = AtomicBoolean(false)
                val resultType = Class.forName("kotlinx.coroutines.CompletableDeferred")
                // Stands in for the deferred result to learn when the load has finished
                val result = Proxy.newProxyInstance(resultType.classLoader, arrayOf(resultType)) { _, method, _ ->
                    if (method.name == "complete") latch.countDown()
                    if (method.name == "completeExceptionally") { failed.set(true); latch.countDown() }
                    // Methods that return a boolean get true and every other call gets null.
                    if (method.returnType == Boolean::class.javaPrimitiveType) true else null
                }
                stage = 2
                bridge.getMethod("nativeLoad", resultType, String::class.java).invoke(bridgeObject, result, directory.absolutePath)
                // Waits up to 10 seconds; a timeout or failure throws before the cache fields are
                // set, so the next call tries again.
                if (!latch.await(10, TimeUnit.SECONDS) || failed.get()) throw IllegalStateException("Profile preview load failed")
                previewProfile = active.toString(); previewModified = modified; previewOverrides = overrides
                stage = 3
                // The DAO comes from the top-level SelectionDao function in InputKt, called
                // statically.
                val dao = Class.forName("com.evretix.v2board.clash.design.dialog.InputKt")
                    .getMethod("SelectionDao").invoke(null)
                val querySelections = Class.forName("com.evretix.v2board.clash.service.data.SelectionDao")
                    .getMethod("querySelections", UUID::class.java, Continuation::class.java)
                // runBlocking holds this thread until the suspend query finishes; the raw
                // continuation lets the reflective call either return the list directly or suspend
                // and resume later.
                val selections = runBlocking {
                    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                        try {
                            querySelections.invoke(dao, active, continuation)
                        } catch (error: Exception) {
                            throw IllegalStateException(error)
                        }
                    }
                }
                // Each saved selection is patched back into the core so the preview shows the node
                // the user chose in each group; the proxy and selected fields are read by
                // reflection, and a null entry throws.
                if (selections is List<*>) selections.forEach {
                    bridge.getMethod("nativePatchSelector", String::class.java, String::class.java)
                        .invoke(bridgeObject, it!!::class.java.getField("proxy").get(it), it::class.java.getField("selected").get(it))
                }
            } catch (error: Exception) {
                // Only the stage and the exception type are logged.
                Log.w("NodeRuntime", "Unable to prepare node preview: stage=$stage, type=${error.javaClass.simpleName}")
            }
        }
        @JvmStatic
        fun compatibleFetchStatus(status: String): String? = try {
            val current = JSONObject(status)
            val action = current.optString("action", "")
            if (action != "FetchConfiguration" && action != "FetchProviders" && action != "Verifying") null
            else {
                val arguments = JSONArray()
                current.optJSONArray("args")?.let { value ->
                    for (index in 0 until value.length()) arguments.put(value.optString(index, ""))
                }
                JSONObject().put("action", action).put("args", arguments)
                    .put("progress", current.optInt("progress", 0)).put("max", current.optInt("max", 0)).toString()
            }
        } catch (error: JSONException) { null } catch (error: IllegalArgumentException) { null }
        @JvmStatic
        fun compatibleProxyGroup(group: String): String = try {
            val source = JSONObject(group)
            val proxies = JSONArray()
            val values = source.getJSONArray("proxies")
            for (index in 0 until values.length()) {
                val proxy = values.getJSONObject(index)
                proxies.put(JSONObject().put("name", proxy["name"]).put("title", proxy["title"])
                    .put("subtitle", proxy["subtitle"]).put("type", proxy["type"]).put("delay", proxy["delay"]))
            }
            JSONObject().put("type", source["type"]).put("now", source["now"]).put("proxies", proxies).toString()
        } catch (error: JSONException) {
            throw IllegalArgumentException("Invalid core proxy group", error)
        }
        @JvmStatic
        fun install(context: ReactApplicationContext) {
            // The geo step can throw IllegalStateException, and in that case the activity listener
            // is not registered.
            NodeRemoteConfig.install(context)
            NodeSupport.install(context)
            ensureGeo(context)
            context.addActivityEventListener(NodeRuntime(context))
        }
        @JvmStatic
        fun connect(module: ReactContextBaseJavaModule) {
            val context = module.reactApplicationContext
            // Acts as a toggle: if the service is already running, the call disconnects instead.
            if (connected(context)) return disconnect(module)
            // enable_vpn is stored before consent is known, so it stays true even if the user
            // refuses.
            context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("enable_vpn", true).apply()
            // prepare returns null when consent has already been given, so the service starts
            // without a dialog.
            val intent = android.net.VpnService.prepare(context)
            if (intent == null) startClashService(context)
            else module.currentActivity?.startActivityForResult(intent, 1000)
                ?: Toast.makeText(context, "请打开客户端后允许 VPN 连接", Toast.LENGTH_LONG).show()
        }
        @JvmStatic
        fun ensureGeo(context: Context) {
            installGeo(context, "country.mmdb", "Country.mmdb")
            installGeo(context, "geosite.dat", "GeoSite.dat")
        }
        private fun installGeo(context: Context, source: String, target: String) {
            val directory = File(context.filesDir, "clash").apply { mkdirs() }
            val destination = File(directory, target)
            // The copy is skipped when the installed file's SHA-256 equals the asset's.
            if (geoMatches(context, source, destination)) return
            var temporary: File? = null
            try {
                // The temporary file is created in the target directory, so renameTo stays on one
                // filesystem and readers never see a half-written database.
                temporary = File.createTempFile("geo-", ".tmp", directory)
                context.assets.open(source).use { input -> temporary.outputStream().use { input.copyTo(it) } }
                // If the rename fails, an IOException is thrown, which becomes an
                // IllegalStateException with the cause kept.
                if (!temporary.renameTo(destination)) throw IOException("Geo database install failed")
            } catch (error: IOException) {
                temporary?.delete()
                throw IllegalStateException("无法准备路由数据库", error)
            } finally { temporary?.delete() }
        }
        private fun geoMatches(context: Context, source: String, destination: File): Boolean =
            destination.isFile && destination.length() != 0L && try {
                context.assets.open(source).use { asset ->
                    destination.inputStream().use { file -> MessageDigest.isEqual(asset.digest(), file.digest()) }
                }
            } catch (error: IOException) { false }
        @Throws(IOException::class)
        private fun InputStream.digest(): ByteArray {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(8192)
                while (true) {
                    val read = read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
                return digest.digest()
            } catch (error: NoSuchAlgorithmException) {
                // Without SHA-256 support the checked exception is rethrown unchecked.
                throw IllegalStateException(error)
            }
        }
        @JvmStatic
        fun subscriptionForFetch(root: File, source: String, update: Boolean): String {
            // Without the update flag, an existing config.yaml means the source is returned
            // unchanged and no network call is made.
            if (!update && File(root, "config.yaml").isFile) return source
            val value = subscription(source)
            // Only panel config links pass their resolved link to NodeBootstrap.stage.
            if (Uri.parse(source).path?.endsWith("/client/app/getConfig") == true) NodeBootstrap.stage(root, value)
            return value
        }
        @JvmStatic
        fun subscription(source: String): String {
            var uri = Uri.parse(source)
            // Sources that are not http or https are returned unchanged, with no flag added.
            if (uri.scheme != "https" && uri.scheme != "http") return source
            // Panel config links are swapped for the user's subscription link, fetched with the stored login
            if (uri.path?.endsWith("/client/app/getConfig") == true) {
                try {
                    val application = Global.application
                    ensureGeo(application)
                    // The login is read read-only from the AsyncStorage SQLite database, under the
                    // auth_data key.
                    val database = application.getDatabasePath("RKStorage").path
                    val authorization = SQLiteDatabase.openDatabase(database, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                        db.rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", arrayOf("auth_data"))
                            .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    }
                    if (authorization.isNullOrEmpty()) throw IllegalStateException("请重新登录后刷新订阅")
                    // A value stored as a JSON string is unquoted, so "\"abc\"" becomes abc; a
                    // bare value is used as it is.
                    val token = if (authorization.startsWith("\"")) JSONTokener(authorization).nextValue() as String else authorization
                    // For example, /api/v1/client/app/getConfig becomes /api/v1/user/getSubscribe,
                    // and the query is dropped from the endpoint.
                    val path = uri.path!!.dropLast("/client/app/getConfig".length) + "/user/getSubscribe"
                    val endpoint = URL(uri.buildUpon().path(path).clearQuery().build().toString())
                    val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                        // Both timeouts are 10 seconds, and the token is sent as the raw
                        // Authorization value.
                        connectTimeout = 10_000; readTimeout = 10_000; setRequestProperty("Authorization", token)
                    }
                    val body = StringBuilder()
                    try {
                        // Any status other than 200 is treated as an expired login.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("订阅授权失效，请重新登录")
                        connection.inputStream.bufferedReader().use {
                            val chunk = CharArray(4096)
                            while (true) {
                                val read = it.read(chunk)
                                if (read == -1) break
                                body.append(chunk, 0, read)
                                // Reading stops with an error once the body passes 1,048,576
                                // characters, checked after each chunk of up to 4096.
                                if (body.length > 1_048_576) throw IllegalStateException("订阅响应过大")
                            }
                        }
                    } finally { connection.disconnect() }
                    // subscribe_url may be a string or an array; for an array the first element is
                    // used.
                    val subscribe = JSONObject(body.toString()).getJSONObject("data")["subscribe_url"]
                    uri = Uri.parse(if (subscribe is JSONArray) subscribe.getString(0) else subscribe.toString())
                } catch (error: Exception) {
                    // Any failure in this block becomes one user-facing message, with the cause
                    // kept.
                    throw IllegalStateException("订阅更新失败，请重新登录或重试", error)
                }
            }
            // The query is rebuilt with every parameter except flag, keeping repeated values, and
            // flag=clashmeta is added last; for example, ?token=a&flag=x becomes
            // ?token=a&flag=clashmeta.
            return uri.buildUpon().clearQuery().apply {
                uri.queryParameterNames.filter { it != "flag" }.forEach { name ->
                    uri.getQueryParameters(name).forEach { appendQueryParameter(name, it) }
                }
                appendQueryParameter("flag", "clashmeta")
            }.build().toString()
        }
    }
}
