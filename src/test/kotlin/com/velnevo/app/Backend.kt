package com.velnevo.app

import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts the backend stand-in (stubs/backend.py) once for the whole test run, on a free port of
 * this machine, and points the app at it: the `velnevo.api` setting and the trust store of the
 * certificate it made. Tests reach it directly through [call].
 */
object Backend {
    val url: String

    init {
        File("target").mkdirs()
        val p = ProcessBuilder("python3", "stubs/backend.py", "--port", "0")
            .redirectError(File("target/backend.log")).start()
        val ready = p.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start: see target/backend.log")
        val (_, base, trust) = ready.split(" ")
        url = base
        System.setProperty("velnevo.api", base)
        System.setProperty("javax.net.ssl.trustStore", trust)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    }

    /** One request to the stand-in; the answer's JSON (a list comes back under "items"). */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val c = URL(url + path).openConnection() as HttpsURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText().trim()
        check(c.responseCode < 400) { "$method $path: ${c.responseCode} $text" }
        return if (text.startsWith("[")) JSONObject().put("items", JSONArray(text)) else JSONObject(text.ifEmpty { "{}" })
    }

    fun token(user: String, password: String): String =
        call("POST", "/api/auth/login", JSONObject().put("username", user).put("password", password)).getString("access_token")
}
