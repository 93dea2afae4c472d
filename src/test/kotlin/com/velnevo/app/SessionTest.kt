/*
 * Exercises sign-in, the PIN offer, the stored session, expiry and sign-out through the UI, with
 * AppRule ordered before the Compose rule. Every wait uses PATIENCE and ends as soon as its text
 * appears. forgetExpiry clears Api.sessionExpired after each test so the flag set by an expiry
 * test does not carry into the next one.
 */
package com.velnevo.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Generous: this machine runs several builds at once; a wait ends as soon as the text shows. */
private const val PATIENCE = 30_000L

/** Sign in, the saved session, session expiry and sign out. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @After fun forgetExpiry() { Api.sessionExpired = false }

    /**
     * performTextReplacement replaces the field's whole content, so calling fillIn again
     * overwrites rather than appends.
     */
    private fun fillIn(user: String, password: String) {
        compose.onNodeWithText("Username").performTextReplacement(user)
        compose.onNodeWithText("Password").performTextReplacement(password)
    }

    @Test fun signInOffersAPinOnceKeepsTheSessionAndSignOutEndsIt() {
        // A var because the test closes this launch and starts a new one.
        var screen = app.launch()
        fillIn("alice", "alice-pass-1")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("Choose a 6-digit PIN", PATIENCE)
        // Scrolls the button into view before clicking it.
        compose.onNodeWithText("Maybe later").performScrollTo().performClick()
        compose.waitForText("My sensors", PATIENCE)

        // A new start reads the token back from its encrypted form.
        screen.close(); screen = app.launch()
        compose.waitForText("My sensors", PATIENCE)

        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText("Sign out of Velnevo").performScrollTo().performClick()
        compose.waitForText("Sign in to VelneVo", PATIENCE)
        // A fresh start after sign-out shows the sign-in screen, proving the stored session was
        // removed.
        screen.close(); app.launch()
        compose.onNodeWithText("Sign in to VelneVo").assertIsDisplayed()

        // "Maybe later" was the one offer: the next sign-in goes straight to the list.
        fillIn("alice", "alice-pass-1")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("My sensors", PATIENCE)
    }

    @Test fun blankFieldsKeepTheButtonOffAndAWrongPasswordIsNoEndedSession() {
        // The lock screen's way to the password, with the saved session still there.
        app.signIn()
        // With a PIN set, the launch opens the lock screen; its password link leads to the form
        // while the session stays stored.
        Security.setPin("123456")
        app.launch()
        compose.onNodeWithText("Sign in with username and password").performScrollTo().performClick()
        fillIn("", "")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        // A password of one space still keeps the button off, so whitespace counts as blank.
        fillIn("alice", " ")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        fillIn("alice", "not-her-password")
        compose.onNodeWithText("Sign in").assertIsEnabled().performClick()
        compose.waitForText("Incorrect username or password", PATIENCE)
        compose.onNodeWithText("Sign in to VelneVo").assertIsDisplayed()
        // A wrong password shows its own error and not the session-ended text.
        compose.onAllNodesWithText("Your session has ended", substring = true).assertCountEquals(0)
    }

    @Test fun aRejectedTokenReturnsToSignInSayingTheSessionEnded() {
        app.signIn()
        app.launch()
        compose.waitForText("No sensors yet", PATIENCE)
        // Expires the token on the backend; the Refresh click then makes the app call the backend
        // and meet the rejection.
        Backend.call("POST", "/api/test/expire", token = Api.token)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Your session has ended", PATIENCE)
        compose.onNodeWithText("Sign in to VelneVo").assertIsDisplayed()
    }
}
