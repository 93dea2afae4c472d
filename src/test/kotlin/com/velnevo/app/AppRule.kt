package com.velnevo.app

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * What every app test needs before MainActivity starts: the phone's keystore stand-in, the backend
 * stand-in, and the app's singletons back at a cold start. Helpers sign in through the app's own Api.
 */
class AppRule : ExternalResource() {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        FakeAndroidKeyStore.install()
        Backend.url
        AppLock.lockNow = false
        // Robolectric gives every test new app folders, while FileProvider keeps the first ones it saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Api.init(ctx)
        RelayPrefs.init(ctx)
    }

    /** Signs in as the app does and starts this user with no devices. */
    fun signIn(user: String = "alice", password: String = "$user-pass-${if (user == "alice") 1 else 2}") {
        Api.login(user, password)
        val token = Api.token
        Backend.call("GET", "/api/devices", token = token).optJSONArray("items")?.let { a ->
            for (i in 0 until a.length()) Backend.call("DELETE", "/api/devices/${a.getJSONObject(i).getInt("id")}", token = token)
        }
    }

    /** Adds a device on the backend, as another phone of the same user would. */
    fun addDevice(body: org.json.JSONObject) = Backend.call("POST", "/api/devices", body, Api.token)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

/** Waits for network answers, which arrive off the main thread. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
