/*
 * Checks the entered PIN off the caller's thread, clears busy and pin, then branches on the
 * result.
 */
package com.velnevo.app

import androidx.compose.runtime.MutableState

internal suspend fun pinFlowVerify(mode: PinMode, onDone: () -> Unit, entered: String, busy: MutableState<Boolean>, pin: MutableState<String>, msg: MutableState<String>, step: MutableState<String>) {
    val ok = pinFlowCheckPin(entered)
    busy.value = false
    pin.value = ""
    // A failed check only sets msg, so step stays where it was.
    if (!ok) {
        msg.value = "Wrong PIN. Forgot it? Sign out, sign in with your password, then set a new PIN."
    } else if (mode == PinMode.Remove) {
        Security.clearPin()
        onDone()
    } else {
        step.value = "new"
    }
}
