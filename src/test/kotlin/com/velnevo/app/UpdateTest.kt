/*
 * Tests the update check through the backend's test endpoints. offered records the backend's offer
 * when the test instance is built, offer posts a new one, and offerTheUsualUpdate restores the
 * recorded offer after each test. The account test goes through a same-version offer, an offer
 * with an outside apk_url and a newer offer whose download ends in an installer intent for a file
 * in the cache directory. The list test shows the newer-version banner and checks it disappears
 * once dismissed.
 */
package com.velnevo.app

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Generous: this machine runs several builds at once; a wait ends as soon as the text shows. */
private const val PATIENCE = 30_000L

/** Check for an update, download it and hand it to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Fetched when the test instance is created, before the test changes the offer.
     */
    private val offered = Backend.call("GET", "/api/ota/check")

    @After fun offerTheUsualUpdate() { Backend.call("POST", "/api/test/ota", offered) }

    /**
     * putOpt leaves apk_url out when it is null, so such an offer carries no apk_url field.
     */
    private fun offer(code: Int, name: String, apkUrl: String? = null) = Backend.call("POST", "/api/test/ota",
        JSONObject().put("version_code", code).put("version_name", name).put("notes", "Notes of $name").putOpt("apk_url", apkUrl))

    private fun checkForUpdates() = compose.onNodeWithText("Check for updates").performScrollTo().performClick()

    @Test fun accountCheckSaysLatestRefusesAStrangeLinkAndInstallsANewerVersion() {
        // Offering the app's own version code and name should lead to the latest-version message.
        offer(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        app.signIn()
        app.launch()
        compose.waitForText("No sensors yet", PATIENCE)
        compose.onNodeWithContentDescription("Account").performClick()
        checkForUpdates()
        compose.waitForText("You have the latest version", PATIENCE)

        // A download link on another host should be refused with a message mentioning an
        // unexpected address.
        offer(21, "0.2.1", "https://downloads.example.net/velnevo.apk")
        checkForUpdates()
        compose.waitForText("unexpected address", PATIENCE)

        offer(21, "0.2.1")
        checkForUpdates()
        compose.waitForText("VelneVo 0.2.1", PATIENCE)
        compose.onNodeWithText("Download and install").performClick()
        val shadowApp = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // The download runs asynchronously; peekNextStartedActivity waits without consuming, and
        // nextStartedActivity then takes the intent.
        compose.waitUntil(PATIENCE) { shadowApp.peekNextStartedActivity() != null }
        val intent = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a content URI from the updates authority with a read grant; its path
        // /updates/velnevo-21.apk corresponds to cacheDir/updates/velnevo-21.apk, named after
        // version code 21.
        assertEquals("content", intent.data?.scheme)
        assertEquals("com.velnevo.app.updates", intent.data?.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/updates/velnevo-21.apk", intent.data?.path)
        // The cached file must match stubs/update.apk byte for byte.
        assertArrayEquals(File("stubs/update.apk").readBytes(), File(app.ctx.cacheDir, "updates/velnevo-21.apk").readBytes())
    }

    @Test fun theListShowsANewerVersionUntilDismissed() {
        offer(21, "0.2.1")
        app.signIn()
        app.launch()
        compose.waitForText("VelneVo 0.2.1 is available", PATIENCE)
        compose.onNodeWithText("Notes of 0.2.1").assertExists()
        compose.onNodeWithText("Update").performClick()
        compose.onNodeWithText("Download and install").assertExists()
        // "Later" closes the dialog and "Not now" dismisses the banner, after which no "is
        // available" text remains.
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Not now").performClick()
        compose.onAllNodesWithText("is available", substring = true).assertCountEquals(0)
    }
}
