package com.velnevo.app

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the backend API (Bearer-token session). */
object Api {
    private const val PREFS = "velnevo_session"

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    @Volatile var token: String? = null
    @Volatile var sessionExpired = false   // set when a 401 invalidates the token
    var username = ""; var role = ""

    private var appContext: Context? = null

    /** Elapsed-realtime timestamp of the last password login (0 if none). */
    @Volatile var passwordLoginAt: Long = 0L

    /** True only when a password login happened within the last ten minutes. */
    fun recentlyVerifiedPassword(): Boolean =
        passwordLoginAt > 0 &&
            SystemClock.elapsedRealtime() - passwordLoginAt < 10 * 60 * 1000L

    /** Load the persisted session (JWT encrypted at rest via Security). */
    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        Security.init(ctx)
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        username = p.getString("username", "") ?: ""
        role = p.getString("role", "") ?: ""
        val enc = p.getString("token_enc", null)
        token = enc?.let { Security.decrypt(it) }
        // One-time migration from the legacy plaintext token key.
        p.getString("token", null)?.let { legacy ->
            if (token == null) token = legacy
            p.edit().remove("token").apply()
            persist()
        }
    }

    private fun persist() {
        val ctx = appContext ?: return
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (token == null) e.remove("token_enc")
        else e.putString("token_enc", Security.encrypt(token!!))
        e.putString("username", username).putString("role", role).apply()
    }

    fun logout() {
        token = null; username = ""; role = ""; sessionExpired = false
        Security.reset()
        persist()
    }
    /** Invalidate the session (token rejected). */
    fun expire() { token = null; sessionExpired = true; persist() }

    /** Pull a readable message out of a JSON error body. */
    private fun detail(body: String, fallback: String): String = try {
        val obj = JSONObject(body)
        when (val d = obj.opt("detail")) {
            is String -> d
            null -> obj.optString("error", fallback)
            else -> d.toString()
        }
    } catch (e: Exception) { if (body.isBlank()) fallback else body.take(200) }

    /** Execute a request, parse JSON, and surface errors as [ApiException]. */
    private fun exec(b: Request.Builder): JSONObject {
        token?.let { b.header("Authorization", "Bearer $it") }
        client.newCall(b.build()).execute().use { r ->
            val body = r.body?.string() ?: "{}"
            if (!r.isSuccessful) {
                // Expire the session only when a token was sent.
                // A refused sign-in (wrong password) is no ended session.
                if (r.code == 401 && token != null && !r.request.url.encodedPath.endsWith("/api/auth/login")) expire()
                throw ApiException(r.code, detail(body, "Request failed (${r.code})"))
            }
            val t = body.trim()
            return when {
                // Lists are wrapped into {"items":[…]} so
                // callers can read obj.optJSONArray("items").
                t.startsWith("[") -> JSONObject().put("items", JSONArray(t))
                t.isEmpty() -> JSONObject()
                else -> JSONObject(t)
            }
        }
    }

    fun url(path: String) = System.getProperty("velnevo.api", BuildConfig.API_BASE) + path

    fun login(user: String, password: String): JSONObject {
        val body = JSONObject(mapOf("username" to user, "password" to password)).toString()
            .toRequestBody(json)
        val r = exec(Request.Builder().url(url("/api/auth/login")).post(body))
        val newUser = r.optString("username")
        // A different username invalidates the saved PIN.
        if (Security.pinSet && !Security.pinOwner.equals(newUser, ignoreCase = true)) {
            Security.reset()
        }
        token = r.getString("access_token")
        username = newUser
        role = r.optString("role")
        sessionExpired = false
        passwordLoginAt = SystemClock.elapsedRealtime()
        persist()
        return r
    }

    fun get(path: String): JSONObject =
        exec(Request.Builder().url(url(path)).get())

    /** POST JSON, dropping null values from the payload. */
    fun post(path: String, payload: Map<String, Any?>): JSONObject {
        val b = Request.Builder().url(url(path))
        val body = JSONObject(payload.filterValues { it != null }).toString().toRequestBody(json)
        return exec(b.post(body))
    }

    fun put(path: String, payload: JSONObject): JSONObject {
        val b = Request.Builder().url(url(path))
        return exec(b.put(payload.toString().toRequestBody(json)))
    }

    fun patch(path: String, payload: JSONObject): JSONObject {
        val b = Request.Builder().url(url(path))
        return exec(b.patch(payload.toString().toRequestBody(json)))
    }

    fun delete(path: String): JSONObject =
        exec(Request.Builder().url(url(path)).delete())

    /** GET /api/ota/check; throws [ApiException] on error. */
    fun otaCheck(): JSONObject {
        val req = Request.Builder().url(url("/api/ota/check"))
            .header("Cache-Control", "no-cache").get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "Update check failed (${r.code})")
            return JSONObject(r.body?.string() ?: "{}")
        }
    }

    /**
     * Stream the APK at [apkUrl] to [dest], reporting progress 0..1
     * (negative if size unknown). Blocking — call from a background thread.
     */
    fun download(apkUrl: String, dest: File, onProgress: (Float) -> Unit) {
        require(apkUrl.startsWith("https://")) { "Update link must use HTTPS" }
        val b = Request.Builder().url(apkUrl).get()
        client.newCall(b.build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "Download failed (${r.code})")
            val body = r.body ?: throw ApiException(500, "Empty download")
            val total = body.contentLength()
            var done = 0L
            dest.parentFile?.mkdirs()
            val tmp = File(dest.path + ".part")
            body.byteStream().use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        onProgress(if (total > 0) done.toFloat() / total else -1f)
                    }
                }
            }
            if (total > 0 && done != total) { tmp.delete(); throw ApiException(500, "Download incomplete") }
            if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
        }
    }
}
