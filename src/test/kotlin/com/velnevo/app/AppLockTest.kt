/*
 * Exercises the app's PIN and fingerprint lock from the user's side under Robolectric. Each test
 * signs in through AppRule, launches MainActivity with ActivityScenario and taps the on-screen
 * keypad one digit at a time. After each step it waits for screen text, because answers arrive off
 * the main thread. Time rules such as the password's age and the background timeout are driven by
 * advancing Robolectric's system clock rather than by sleeping. Closing a scenario and launching
 * again acts as a fresh start, so what the tests expect to survive a restart is only what the app
 * itself stored.
 */
package com.velnevo.app

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** Generous: this machine runs several builds at once; a wait ends as soon as the text shows. */
private const val PATIENCE = 30_000L

/** Set, change and remove the PIN; unlock with it or the fingerprint; re-lock after 60 s away. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /**
     * Order 0 makes the rule's before() run first, so the keystore provider, Api and RelayPrefs
     * are ready before the compose rule attaches and before any activity starts.
     */
    @get:Rule(order = 0) val app = AppRule()
    /**
     * An empty compose rule starts no activity of its own; it attaches to whatever activity a test
     * launches, which lets a test close MainActivity and start it again.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Each character is looked up as a node with exactly that text, and onNodeWithText fails
     * unless exactly one node matches, so every digit must appear once on screen while the PIN is
     * typed.
     */
    private fun enterPin(pin: String) = pin.forEach { compose.onNodeWithText("$it").performScrollTo().performClick() }

    private fun openAccount() {
        // Waiting for the sensor list first ensures the top bar carrying the Account action is
        // drawn before the click.
        compose.waitForText("My sensors", PATIENCE)
        compose.onNodeWithContentDescription("Account").performClick()
    }

    /** Signed in with a PIN set: the start asks for it. */
    private fun lockedStart() = app.run { signIn(); Security.setPin("123456"); launch() }

    @Test fun setAPinThenTheNextStartAsksForIt() {
        app.signIn()
        val screen = app.launch()
        openAccount()
        compose.onNodeWithText("Set PIN").performClick()
        enterPin("123456")
        compose.waitForText("Confirm your PIN", PATIENCE)
        enterPin("654321")
        // A mismatched confirmation restarts the choice: the next six digits are taken as a new
        // PIN, which is why "Confirm your PIN" appears again after 123456.
        compose.waitForText("PINs didn't match", PATIENCE)
        enterPin("123456")
        compose.waitForText("Confirm your PIN", PATIENCE)
        enterPin("123456")
        compose.waitForText("Use fingerprint?", PATIENCE)
        // Declining the fingerprint offer leaves the PIN as the only unlock method for the restart
        // below.
        compose.onNodeWithText("Not now").performScrollTo().performClick()
        compose.waitForText("PIN is on", PATIENCE)

        // The relaunched activity has no leftover UI state, so the "Welcome back" lock can only
        // come from what the app stored when the PIN was set.
        screen.close(); app.launch()
        compose.waitForText("Welcome back", PATIENCE)
        enterPin("123456")
        compose.waitForText("My sensors", PATIENCE)
    }

    @Test fun wrongPinsCountDownAndTheLastOneSignsOut() {
        val screen = lockedStart()
        repeat(Security.MAX_ATTEMPTS - 1) { i ->
            enterPin("000000")
            // With MAX_ATTEMPTS at, say, 5, the wrong entries i = 0..3 show 4, 3, 2 and 1 attempts
            // left, and the fifth wrong entry below signs out.
            compose.waitForText("${Security.MAX_ATTEMPTS - 1 - i} attempt(s) left", PATIENCE)
        }
        enterPin("000000")
        compose.waitForText("Sign in to VelneVo", PATIENCE)
        // The session went with it: a new start asks for the password, not a PIN.
        screen.close(); app.launch()
        compose.waitForText("Sign in to VelneVo", PATIENCE)
    }

    @Test fun changeAsksForTheCurrentPinOnceThePasswordIsOldAndRemoveLeavesNoLock() {
        val screen = lockedStart()
        enterPin("123456")
        openAccount()
        // Within ten minutes of the password no current PIN is asked.
        compose.onNodeWithText("Change PIN").performClick()
        compose.waitForText("Choose a 6-digit PIN", PATIENCE)
        // Back returns to the account screen, so the second "Change PIN" below starts from the
        // same place.
        compose.onNodeWithContentDescription("Back").performClick()

        // Eleven minutes puts the password's age past the ten-minute window, so the current PIN is
        // now required. This works only because the app reads the same clock that
        // ShadowSystemClock moves.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        compose.onNodeWithText("Change PIN").performClick()
        compose.waitForText("Enter your current PIN", PATIENCE)
        enterPin("000000")
        // A wrong current PIN keeps the flow on the current-PIN step; the correct one below moves
        // on to choosing a new PIN.
        compose.waitForText("Wrong PIN", PATIENCE)
        enterPin("123456")
        compose.waitForText("Choose a 6-digit PIN", PATIENCE)
        enterPin("246810")
        compose.waitForText("Confirm your PIN", PATIENCE)
        enterPin("246810")
        compose.waitForText("PIN is on", PATIENCE)

        compose.onNodeWithText("Remove PIN").performClick()
        compose.waitForText("Enter your current PIN", PATIENCE)
        enterPin("123456")
        // The old PIN 123456 is refused here, which shows the change really stored 246810.
        compose.waitForText("Wrong PIN", PATIENCE)
        enterPin("246810")
        compose.waitForText("No PIN.", PATIENCE)

        screen.close(); app.launch()
        compose.waitForText("My sensors", PATIENCE)
        // Waiting for the list first matters: checking for the absence of the lock text on its own
        // would also pass before anything had been drawn.
        compose.onAllNodesWithText("Welcome back").assertCountEquals(0)
    }

    @Test fun moreThanAMinuteInTheBackgroundLocks() {
        app.signIn()
        val screen = app.launch()
        compose.waitForText("My sensors", PATIENCE)
        // The PIN is set only after the app is already unlocked, so only the background timeout
        // can bring up the lock screen.
        Security.setPin("123456")
        fun away(seconds: Long) {
            // CREATED stops the activity, the clock moves while it is away, and RESUMED brings it
            // back; waitForIdle lets any lock screen compose before the checks.
            screen.moveToState(Lifecycle.State.CREATED)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            screen.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
        }
        // 30 s is under the one-minute limit, so no lock appears.
        away(30)
        compose.onAllNodesWithText("Welcome back").assertCountEquals(0)
        // 61 s is just past the limit, so the lock appears on return.
        away(61)
        compose.waitForText("Welcome back", PATIENCE)
        enterPin("123456")
        compose.waitForText("My sensors", PATIENCE)
    }

    @Test fun fingerprintTurnsOnThroughThePromptAndUnlocks() {
        // The phone's fingerprint sensor: Robolectric's shadows of the framework's manager and prompt.
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        fun prompt(answer: () -> Unit) {
            // The prompt appears asynchronously after the click, so the helper first waits until
            // the shadow reports a current prompt, answers it, and then idles so the app's
            // callback can update the screen.
            compose.waitUntil(PATIENCE) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            answer()
            compose.waitForIdle()
        }
        val screen = lockedStart()
        enterPin("123456")
        openAccount()
        // A SemanticsNodeInteraction re-queries the tree on each use. The same switch handle
        // therefore reports its current state after each prompt, and after the relaunch it
        // resolves to the new screen's switch.
        val switch = compose.onAllNodes(isToggleable()).onFirst()
        switch.performClick()
        // A lockout error must leave the switch off and show the error text.
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts") }
        compose.waitForText("Too many attempts", PATIENCE)
        switch.assertIsOff()
        switch.performClick()
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        switch.assertIsOn()

        // The lock screen offers the prompt at once.
        screen.close(); app.launch()
        compose.waitForText("Tap ☝ to use your fingerprint", PATIENCE)
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }

        // Removing the PIN takes the fingerprint with it: a new PIN doesn't bring it back unasked.
        openAccount()
        // The clock was not advanced since sign-in, so within the ten-minute window removal asks
        // no current PIN and goes straight to "No PIN.".
        compose.onNodeWithText("Remove PIN").performClick()
        compose.waitForText("No PIN.", PATIENCE)
        switch.assertIsOff()
    }
}
