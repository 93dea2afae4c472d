package com.velnevo.app

import androidx.compose.runtime.MutableState

internal suspend fun unlockVerify(onUnlocked: () -> Unit, onUsePassword: () -> Unit, entered: String, busy: MutableState<Boolean>, pin: MutableState<String>, msg: MutableState<String>) {
    val ok = unlockCheckPin(entered)
    // Cleared before branching, so the entry resets whichever callback runs.
    busy.value = false
    pin.value = ""
    // attemptsLeft is read after checkPin returns; zero or below forces the password path.
    if (ok) onUnlocked()
    else if (Security.attemptsLeft <= 0) {
        // Out of PIN attempts: drop the session and fall back to password sign-in
        Api.logout()
        onUsePassword()
    } else {
        msg.value = "Wrong PIN. ${Security.attemptsLeft} attempt(s) left before you must sign in with your password."
    }
}
