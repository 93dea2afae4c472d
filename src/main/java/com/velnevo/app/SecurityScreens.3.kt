package com.velnevo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch

/** Fingerprint unlock — with PIN as the backup path. */
@Composable
fun UnlockScreen(onUnlocked: () -> Unit, onUsePassword: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Fingerprint is offered only when it is switched on, the device supports it and the host is a
    // FragmentActivity. That last check is what makes the later activity!! calls hold.
    val bio = Security.biometricEnabled && Security.biometricAvailable(ctx) && activity != null
    // Keyed on Unit, so the prompt opens once when the screen first appears, not on every
    // recomposition. After that the button below re-opens it.
    LaunchedEffect(Unit) {
        if (bio) Security.promptBiometric(activity!!, "Unlock VelneVo", onUnlocked) { msg = it }
    }
    Screen {
        AppMark(64)
        Text(
            "VelneVo is locked",
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        // The pad stays disabled while a check is running, so a second PIN can't be submitted
        // mid-verify. It is also disabled when no PIN hash is stored, leaving fingerprint or
        // password as the only ways in.
        PinPad(
            pin = pin,
            onDigit = { pin = it; msg = "" },
            enabled = !busy && (Security.pinPasswordHash?.isNotEmpty() == true),
            onComplete = { entered ->
                busy = true
                scope.launch {
                    // On failure the PIN is cleared so the pad starts empty for the next attempt.
                    val ok = Security.verifyPinAsync(entered)
                    busy = false
                    if (ok) onUnlocked()
                    else { pin = ""; msg = "Couldn't unlock with that PIN." }
                }
            }
        )
        if (msg.isNotBlank()) Text(msg, color = fail, fontSize = 13.sp, textAlign = TextAlign.Center)
        if (bio) {
            Button(
                onClick = { Security.promptBiometric(activity!!, "Unlock VelneVo", onUnlocked) { msg = it } },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, accent),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = accent)
            ) { Text("Use fingerprint") }
        }
        TextButton(onClick = onUsePassword) { Text("Use your VelneVo password", color = muted) }
    }
}

/** Guided PIN flow: enter the current PIN first (if needed), then choose + confirm the PIN (+ biometric offer). */
@Composable
fun PinFlowScreen(mode: PinMode, onDone: () -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()

    // A freshly verified password skips the current-PIN check when changing the PIN
    var step by remember {
        // remember computes this once, so a password verified later does not move an open flow
        // past the current-PIN step.
        mutableStateOf(
            if (mode == PinMode.Setup || (mode == PinMode.Change && Api.recentlyVerifiedPassword())) "new"
            else "current"
        )
    }
    LaunchedEffect(Unit) {
        // A recently verified password removes the PIN at once. Otherwise the "current" step asks
        // for the PIN before clearing it.
        if (mode == PinMode.Remove && Api.recentlyVerifiedPassword()) { Security.clearPin(); onDone() }
    }
    var pin by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // The else branch covers the "fingerprint" step.
    val title = when (step) {
        "current" -> "Enter your current PIN"
        "new" -> "Choose a 6-digit PIN"
        "confirm" -> "Confirm your PIN"
        else -> "Use fingerprint?"
    }
    Column(
        Modifier.fillMaxSize().background(navy).systemBarsPadding().padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            // No back button on the fingerprint step, because the PIN is already saved by then.
            // The only ways out are enabling fingerprint or skipping it.
            if (step != "fingerprint") IconButton(onClick = onCancel) {
                Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
            }
        }
        AppMark(64)
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

        if (mode == PinMode.Setup && step == "new") {
            Text(
                "Next time, open VelneVo with this PIN instead of your password.",
                color = muted, fontSize = 13.sp, textAlign = TextAlign.Center
            )
        }

        if (step == "fingerprint") {
            // This does not look at biometricEnabled, so the offer appears whether or not
            // fingerprint was on before.
            val canFp = Security.biometricAvailable(ctx) && activity != null
            Text(
                if (canFp) "Unlock VelneVo with your fingerprint. Your PIN still works as a backup. The fingerprint never leaves this phone."
                else Security.biometricHint(ctx),
                color = muted, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            if (msg.isNotBlank()) Text(msg, color = fail, fontSize = 13.sp)
            if (canFp) {
                // Fingerprint is switched on only after a successful prompt. A failed or cancelled
                // prompt just shows its message.
                Button(
                    onClick = {
                        Security.promptBiometric(activity!!, "Confirm fingerprint",
                            { Security.biometricEnabled = true; onDone() },
                            { msg = it })
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Enable fingerprint") }
            }
            // Skipping still counts as done, since the new PIN is already stored.
            TextButton(onClick = onDone) { Text(if (canFp) "Not now" else "Continue") }
        } else {
            Spacer(Modifier.height(4.dp))
            PinPad(
                pin = pin,
                onDigit = { pin = it; msg = "" },
                enabled = !busy,
                onComplete = { entered ->
                    when (step) {
                        "current" -> {
                            busy = true
                            scope.launch {
                                val ok = Security.verifyPinAsync(entered)
                                busy = false
                                if (ok) {
                                    if (mode == PinMode.Remove) { Security.clearPin(); onDone() }
                                    else { pin = ""; msg = ""; step = "new" }
                                }
                                else { pin = ""; msg = "That isn't your current PIN." }
                            }
                        }
                        "new" -> { first = entered; pin = ""; msg = ""; step = "confirm" }
                        "confirm" -> {
                            // A mismatch also clears the first entry, so both entries must be made
                            // again.
                            if (entered == first) {
                                // The PIN is saved before the fingerprint offer, so it stays set
                                // whichever way that step ends.
                                Security.setPin(entered)
                                pin = ""; msg = ""; step = "fingerprint"
                            } else {
                                pin = ""; first = ""; msg = "PINs didn't match — choose a new one."
                                step = "new"
                            }
                        }
                    }
                }
            )
            if (msg.isNotBlank()) Text(msg, color = fail, fontSize = 13.sp)
            // "Maybe later" exists only during setup. It marks the offer as made before leaving,
            // without setting a PIN.
            if (mode == PinMode.Setup) TextButton(onClick = { Security.setupOffered = true; onCancel() }) {
                Text("Maybe later", color = muted)
            }
        }
    }
}
