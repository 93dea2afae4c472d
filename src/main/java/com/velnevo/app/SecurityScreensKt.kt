package com.velnevo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Steps: "current" checks the existing PIN, "new" takes the new PIN, "confirm" asks for it again.
@Composable
fun PinFlowScreen(mode: PinMode, scope: CoroutineScope, onDone: () -> Unit) {
    // SetNew has no existing PIN to check, so it starts at "new".
    var step by remember { mutableStateOf(if (mode == PinMode.SetNew) "new" else "current") }
    var pin by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    val prompt = when (step) {
        "current" -> "Enter your current PIN"
        "new" -> "Enter new PIN"
        "confirm" -> "Re-enter new PIN"
        else -> "Enter PIN"
    }

    fun onPinEntered(entered: String) {
        when (step) {
            "current" -> {
                // busy stays true until the coroutine finishes verify.
                busy = true
                scope.launch {
                    val result = PinStore.verify(entered)
                    busy = false
                    // Every result other than OK keeps the flow on "current".
                    if (result == PinVerify.OK) {
                        pin = ""
                        step = "new"
                        msg = null
                    } else {
                        pin = ""
                        msg = "Incorrect PIN."
                    }
                }
            }
            "new" -> {
                first = entered
                pin = ""
                step = "confirm"
            }
            "confirm" -> {
                // On a mismatch both entries are dropped and the flow restarts at "new".
                if (entered != first) {
                    pin = ""
                    first = ""
                    step = "new"
                    msg = "PINs didn't match. Try again."
                } else {
                    busy = true
                    scope.launch {
                        if (mode == PinMode.SetNew) PinStore.setNew(entered.toCharArray())
                        else PinStore.changeCurrent(entered.toCharArray())
                        busy = false
                        pin = ""
                        step = "new"
                        onDone()
                    }
                }
            }
        }
    }

    // A PIN is submitted as soon as the fourth digit is typed, so there is no enter key. Each step
    // then clears pin so the next entry starts empty.
    PinKeypad(
        title = if (mode == PinMode.SetNew) "Set PIN" else "Change PIN",
        prompt = prompt,
        pinLength = pin.length,
        onDigit = {
            pin += it
            if (pin.length == 4) onPinEntered(pin)
        },
        onBackspace = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
        onClear = { pin = "" },
        onCancel = onDone,
        message = msg,
        busy = busy,
    )
}
