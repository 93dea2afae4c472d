package com.velnevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

// Backspace on the PIN pad: drops the last entered digit.
private fun deleteLastPinDigit(pin: String, onChange: (String) -> Unit): Unit = onChange(pin.dropLast(1))

// ---------- Locked: returning user ----------
@Composable
fun UnlockScreen(onUnlocked: () -> Unit, onUsePassword: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()

    val pin = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Fingerprint is offered only when the user has turned it on, the device supports it and the
    // context is a FragmentActivity. Otherwise the pad gets no fingerprint button and no hint is
    // shown.
    val bio = Security.biometricEnabled && Security.biometricAvailable(ctx) && activity != null

    // Remembered per activity and onUnlocked, so the pad keeps the same callback across
    // recompositions instead of getting a new lambda each time.
    val fingerprint: (() -> Unit)? = if (bio) remember(activity, onUnlocked) {
        {
            fingerprintUnlock(
                activity = activity,
                onUnlocked = onUnlocked,
                msg = msg,
            )
        }
    } else null

    // Offer the fingerprint prompt straight away when it is available.
    LaunchedEffect(Unit) { fingerprint?.invoke() }

    Column(
        modifier = Modifier.fillMaxSize().background(navy).systemBarsPadding().padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        AppMark(76)
        Text("Welcome back", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // A blank username falls back to the generic prompt.
        Text(
            if (Api.username.isNotBlank()) "Enter your PIN for ${Api.username}" else "Enter your PIN",
            color = muted, fontSize = 14.sp,
        )
        Spacer(Modifier.height(6.dp))

        // Typing clears any earlier error. The pad is disabled while a submitted PIN is being
        // checked, so it cannot be sent twice.
        PinPad(
            pin = pinValue(pin),
            onChange = { value ->
                setPinValue(pin, value)
                setMessageValue(msg, "")
            },
            onComplete = { given ->
                pinSubmit(scope, busy, onUnlocked, onUsePassword, pin, msg, given)
            },
            enabled = !isBusy(busy),
            onFingerprint = fingerprint,
        )

        if (messageValue(msg).isNotBlank()) {
            Text(messageValue(msg), color = fail, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        // Shown only when the pad has the fingerprint button.
        if (bio) Text("Tap ☝ to use your fingerprint", color = muted, fontSize = 12.sp)

        TextButton(onClick = onUsePassword) { Text("Sign in with username and password") }
    }
}
