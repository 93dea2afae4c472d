/*
 * Saves the entered PIN, then clears the busy flag and the typed digits before picking the next
 * step.
 */
package com.velnevo.app

import androidx.compose.runtime.MutableState

internal suspend fun pinFlowFinishSave(mode: PinMode, onDone: () -> Unit, entered: String, busy: MutableState<Boolean>, pin: MutableState<String>, step: MutableState<String>) {
    savePinForUser(entered)
    busy.value = false
    pin.value = ""
    // Setup mode goes on to the fingerprint step; every other mode finishes through onDone.
    if (mode == PinMode.Setup) step.value = "fingerprint" else onDone()
}
