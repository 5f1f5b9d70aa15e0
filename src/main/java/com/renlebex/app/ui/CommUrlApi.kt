package com.renlebex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

// The View-based screens' common calls: local key/values, alerts, URLs, the account and line server, login state, timed refreshes.
object CommUrlApi {
    // The account/line server; a setting pointing at this machine (tests repoint it at the stub's port).
    @JvmStatic
    var serverUrl: String = "http://127.0.0.1:8788/"

    // The key under which the chosen line's id is kept; getNode asks for that line.
    const val LINE_KEY = "line"
    // The key under which switchNode keeps the node config in use.
    const val NODE_KEY = "node"

    const val EXTRA_TITLE = "title"
    const val EXTRA_URL = "url"

    private const val PREFS = "comm_url_api"
    private const val TAG = "CommUrlApi"
    private const val TOKEN_KEY = "token"
    private const val USER_KEY = "user"
    private const val DEVICE_KEY = "device"
    private const val VIP_KEY = "vip"
    private const val UNLIMIT_KEY = "unlimit"
    private const val EXPIRE_KEY = "expire"
    private const val MY_INFO_SECONDS = 60L
    private const val UPDATE_SECONDS = 600L

    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, TAG).apply { isDaemon = true } }
    private var infoTimer: Pair<Context, ScheduledFuture<*>>? = null
    private var updateTimer: Pair<Context, ScheduledFuture<*>>? = null

    fun getLocalKV(context: Context, key: String): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "") ?: ""
    }

    fun setLocalKV(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    fun build_alert(context: Context, title: String, msg: String, btn: String, action: () -> Unit) {
        AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
            .setPositiveButton(btn) { _, _ -> action() }.show()
    }

    fun build_alert2(context: Context, title: String, msg: String, btn1: String, btn2: String, action1: () -> Unit, action2: () -> Unit) {
        AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
            .setNegativeButton(btn1) { _, _ -> action1() }
            .setPositiveButton(btn2) { _, _ -> action2() }.show()
    }

    // The server address for a path (absolute URLs stay), with the session, the device and the app version; params are appended as given.
    fun build_url(context: Context, url: String, params: String): String {
        val base = if (url.startsWith("http://") || url.startsWith("https://")) url else serverUrl + url.trimStart('/')
        return base + (if (base.contains("?")) "&" else "?") +
                "token=" + enc(getLocalKV(context, TOKEN_KEY)) + "&device=" + enc(deviceId(context)) +
                "&version=" + enc(getVersionName(context)) + params
    }

    fun canOpenUrl(context: Context, url: String): Boolean {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager) != null
    }

    fun doRegister(context: Context, account: String, code: String, passwd: String): String {
        return signIn(context, "register", account, code, passwd)
    }

    fun doLogin(context: Context, account: String, code: String, passwd: String): String {
        return signIn(context, "login", account, code, passwd)
    }

    // Posts the account; an accepted one keeps the session and its info.
    private fun signIn(context: Context, path: String, account: String, code: String, passwd: String): String {
        val body = request(build_url(context, path, ""),
            "account=" + enc(account) + "&code=" + enc(code) + "&passwd=" + enc(passwd))
        try {
            val json = JSONObject(body)
            if (json.optInt("code", -1) == 0) {
                setLocalKV(context, TOKEN_KEY, json.getString("token"))
                setLocalKV(context, USER_KEY, account)
                updateInfo(context, json.getJSONObject("info").toString())
            }
        } catch (e: JSONException) {
            Log.e(TAG, "$path: " + e)
        }
        return body
    }

    fun getAction(context: Context, action: String): String {
        return request(build_url(context, action, ""), null)
    }

    // The info of this device as a guest.
    fun getInfo(context: Context): String {
        return request(build_url(context, "info", ""), null)
    }

    // The info of the account logged in.
    fun getUserInfo(context: Context): String {
        return request(build_url(context, "userinfo", ""), null)
    }

    fun updateInfo(context: Context, info: String) {
        try {
            val json = JSONObject(info)
            setLocalKV(context, VIP_KEY, json.optInt("vip").toString())
            setLocalKV(context, UNLIMIT_KEY, json.optInt("unlimit").toString())
            setLocalKV(context, EXPIRE_KEY, json.optLong("expire").toString())
        } catch (e: JSONException) {
            Log.e(TAG, "info: " + e)
        }
    }

    fun updateUserInfo(context: Context, info: String) {
        updateInfo(context, info)
    }

    // The node config of the chosen line (the server picks one when none is chosen).
    fun getNode(context: Context): String {
        return request(build_url(context, "node", "&line=" + enc(getLocalKV(context, LINE_KEY))), null)
    }

    fun switchNode(context: Context, config: String) {
        setLocalKV(context, NODE_KEY, config)
        try {
            setLocalKV(context, LINE_KEY, JSONObject(config).optString("id"))
        } catch (e: JSONException) {
            Log.e(TAG, "node: " + e)
        }
    }

    fun getUpdate(context: Context): String {
        return request(build_url(context, "update", ""), null)
    }

    fun getMyInfoInterval(context: Context) {
        val app = context.applicationContext
        if (infoTimer?.first === app) return
        infoTimer?.second?.cancel(false)
        infoTimer = Pair(app, timer.scheduleWithFixedDelay({ refreshInfo(app) }, MY_INFO_SECONDS, MY_INFO_SECONDS, TimeUnit.SECONDS))
    }

    fun getUpdateInterval(context: Context) {
        val app = context.applicationContext
        if (updateTimer?.first === app) return
        updateTimer?.second?.cancel(false)
        updateTimer = Pair(app, timer.scheduleWithFixedDelay({ getUpdate(app) }, UPDATE_SECONDS, UPDATE_SECONDS, TimeUnit.SECONDS))
    }

    fun isLogin(context: Context): Boolean {
        return getLocalKV(context, TOKEN_KEY) != ""
    }

    fun isVip(context: Context): Boolean {
        return getLocalKV(context, VIP_KEY) == "1" && endtime(context) > System.currentTimeMillis() / 1000
    }

    fun isUnlimit(context: Context): Boolean {
        return getLocalKV(context, UNLIMIT_KEY) == "1"
    }

    // The expiry (seconds since 1970) of what the info calls stored.
    fun endtime(context: Context): Long {
        return getLocalKV(context, EXPIRE_KEY).toLongOrNull() ?: 0L
    }

    fun logout(context: Context) {
        for (key in listOf(TOKEN_KEY, USER_KEY, VIP_KEY, UNLIMIT_KEY, EXPIRE_KEY)) setLocalKV(context, key, "")
    }

    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    // Opens the URL outside the app.
    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // Opens the URL in the app's web page.
    fun openCustomUrl(context: Context, url: String) {
        val intent = webIntent(context, "", url)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openCustomUrlnew(activity: Activity, url: String, requestCode: Int) {
        activity.startActivityForResult(webIntent(activity, "", url), requestCode)
    }

    fun openWebUrl(activity: Activity, title: String, url: String, requestCode: Int) {
        activity.startActivityForResult(webIntent(activity, title, url), requestCode)
    }

    private fun webIntent(context: Context, title: String, url: String): Intent {
        return Intent(context, WebActivity::class.java).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_URL, url)
    }

    private fun refreshInfo(context: Context): String {
        if (isLogin(context)) {
            val info = getUserInfo(context)
            if (info != "") updateUserInfo(context, info)
            return info
        }
        val info = getInfo(context)
        if (info != "") updateInfo(context, info)
        return info
    }

    private fun deviceId(context: Context): String {
        var id = getLocalKV(context, DEVICE_KEY)
        if (id == "") {
            id = UUID.randomUUID().toString()
            setLocalKV(context, DEVICE_KEY, id)
        }
        return id
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // GET, or POST of a form when one is given; the body, or "" on failure.
    private fun request(url: String, form: String?): String {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            if (form != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray()) }
            }
            if (conn.responseCode / 100 != 2) return ""
            return conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "$url: $e")
            return ""
        } finally {
            conn?.disconnect()
        }
    }

    // Refreshes the account info in the background.
    class InfoTask : AsyncTask<Context, Void, String>() {
        override fun doInBackground(vararg params: Context): String {
            return refreshInfo(params[0])
        }
    }
}
