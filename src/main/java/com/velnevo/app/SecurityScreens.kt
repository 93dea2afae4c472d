/*
 * Compose screens that lock and unlock the app with a six-digit PIN and an optional fingerprint,
 * guide setting, changing or removing that PIN, and show account settings. PinPad is a stateless
 * keypad: the caller owns the pin string, gets onChange for every digit or delete, and gets
 * onComplete once the sixth digit arrives. UnlockScreen and PinFlowScreen keep pin, message, busy
 * and step values in remembered MutableState objects. They pass those objects to helpers launched
 * in a composition-bound coroutine scope, so whatever the helpers write back recomposes the
 * screen. Busy is always set before a launch, which disables the pad until it is cleared.
 * AccountScreen stacks cards for lock options, an update check and the background Bluetooth relay
 * switch, plus a sign-out button.
 */
package com.velnevo.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ===== App identity mark =====
@Composable
fun AppMark(size: Int = 72) {
    // The corner radius is 22% of the size, so the default 72 gives a radius of about 15.8dp and
    // the 76 used on the unlock screen gives about 16.7dp.
    Image(
        painter = painterResource(id = R.drawable.velnevo_app_icon),
        contentDescription = "VelneVo",
        modifier = Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.22f).dp))
    )
}

// ===== PIN pad — keypad + optional fingerprint key =====
@Composable
fun PinPad(
    pin: String,
    onChange: (String) -> Unit,
    onComplete: (String) -> Unit,
    enabled: Boolean = true,
    onFingerprint: (() -> Unit)? = null
) {
    // The dot row and the four key rows are stacked with 22dp gaps.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(22.dp)) {
        // dots display — 6 digits
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The number of dots is fixed at six. A dot is filled when its index is below
            // pin.length, so pin "123" fills the first three and leaves three outlined.
            repeat(6) { i ->
                Box(
                    modifier = Modifier.size(16.dp).clip(CircleShape)
                        .background(if (i < pin.length) cyan else Color.Transparent)
                        .border(2.dp, if (i < pin.length) cyan else muted, CircleShape)
                )
            }
        }
        // "fp" and "del" are marker labels handled by name in the when below. Every other label is
        // a digit that gets appended.
        val rows = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("fp","0","del"))
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                row.forEach { k ->
                    val base = Modifier.size(72.dp).clip(CircleShape)
                    // Keys are matched by their label text, so any label other than the two
                    // markers falls to the digit branch.
                    when (k) {
                        "fp" -> {
                            // The fingerprint key is drawn only when a handler is passed.
                            // Otherwise a spacer of the same size keeps the bottom row as wide as
                            // the others, so "0" stays centred.
                            if (onFingerprint != null) Box(
                                modifier = base.background(navyHigh).clickable(enabled = enabled) { onFingerprint() },
                                contentAlignment = Alignment.Center
                            ) { Text("☝", color = cyan, fontSize = 26.sp) }
                            // no fingerprint handler: keep an empty slot
                            else Spacer(Modifier.size(72.dp))
                        }
                        "del" -> Box(
                            modifier = base.clickable(enabled = enabled && pin.isNotEmpty()) { onChange(pin.dropLast(1)) },
                            contentAlignment = Alignment.Center
                        ) { Text("⌫", color = Color.White, fontSize = 24.sp) }
                        else -> Box(
                            modifier = base.background(navyCard).clickable(enabled = enabled && pin.length < 6) {
                                // Digit keys are clickable only while pin is shorter than 6, so
                                // the value built here never has more than six digits.
                                val np = pin + k
                                onChange(np)
                                // onComplete runs after onChange and only when this key makes the
                                // sixth digit. For "12345" plus "6", onChange("123456") is
                                // followed by onComplete("123456").
                                if (np.length == 6) onComplete(np)
                            },
                            contentAlignment = Alignment.Center
                        ) { Text(k, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Medium) }
                    }
                }
            }
        }
    }
}

// Backspace on the PIN pad: drops the last entered digit.
private fun deleteLastPinDigit(pin: String, onChange: (String) -> Unit): Unit = onChange(pin.dropLast(1))

// ---------- Locked: returning user ----------
@Composable
fun UnlockScreen(onUnlocked: () -> Unit, onUsePassword: () -> Unit) {
    // A context that is not a FragmentActivity leaves activity null, which turns off the
    // fingerprint path below.
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()

    // These states use remember, so they survive recomposition but start empty again if the screen
    // leaves composition.
    val pin = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // All three conditions must hold: the stored preference, availability reported by
    // Security.biometricAvailable, and an activity to host the prompt.
    val bio = Security.biometricEnabled && Security.biometricAvailable(ctx) && activity != null

    // The remember keys are activity and onUnlocked, so the same lambda object is reused until one
    // of them changes. The pad and the launch effect both get this single handler.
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

    // The column scrolls so the whole pad stays reachable on short screens.
    Column(
        modifier = Modifier.fillMaxSize().background(navy).systemBarsPadding().padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        AppMark(76)
        Text("Welcome back", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The subtitle names Api.username only when it is not blank.
        Text(
            if (Api.username.isNotBlank()) "Enter your PIN for ${Api.username}" else "Enter your PIN",
            color = muted, fontSize = 14.sp,
        )
        Spacer(Modifier.height(6.dp))

        // Every keystroke clears msg, so an error disappears as soon as the user starts typing
        // again.
        PinPad(
            pin = pin.value,
            onChange = { value ->
                pin.value = value
                msg.value = ""
            },
            onComplete = { given ->
                pinSubmit(scope, busy, onUnlocked, onUsePassword, pin, msg, given)
            },
            enabled = !busy.value,
            onFingerprint = fingerprint,
        )

        // msg is filled by fingerprint prompt errors and by the states handed to unlockVerify.
        if (msg.value.isNotBlank()) {
            Text(msg.value, color = fail, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        // This hint appears only when the fingerprint key is actually on the pad.
        if (bio) Text("Tap ☝ to use your fingerprint", color = muted, fontSize = 12.sp)

        // This path stays available even when a PIN or fingerprint is set up.
        TextButton(onClick = onUsePassword) { Text("Sign in with username and password") }
    }
}

/** Offers the fingerprint prompt; its errors show in msg. */
private fun fingerprintUnlock(activity: FragmentActivity, onUnlocked: () -> Unit, msg: MutableState<String>) =
    Security.promptBiometric(activity, "Unlock VelneVo", onUnlocked) { msg.value = it }

/** Locks the pad, then checks the entered PIN in scope. */
private fun pinSubmit(
    scope: CoroutineScope, busy: MutableState<Boolean>, onUnlocked: () -> Unit, onUsePassword: () -> Unit,
    pin: MutableState<String>, msg: MutableState<String>, given: String,
) {
    // busy is set before the launch, and the pad gets enabled = !busy, so no digit or delete is
    // accepted while it stays true.
    busy.value = true
    // unlockVerify receives the state holders themselves, so it can reset busy, pin and msg after
    // checking the given PIN.
    scope.launch { unlockVerify(onUnlocked, onUsePassword, given, busy, pin, msg) }
}

/** Guided PIN flow: enter the current PIN first (if needed), then choose + confirm the PIN (+ biometric offer). */
@Composable
fun PinFlowScreen(mode: PinMode, onDone: () -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()

    // A freshly verified password skips the current-PIN check when changing the PIN
    val stepState = remember {
        // Setup always starts at "new", and Change does too after a recent password check. Remove,
        // and Change without that check, start at "current".
        mutableStateOf(
            if (mode == PinMode.Setup || (mode == PinMode.Change && Api.recentlyVerifiedPassword())) "new"
            else "current"
        )
    }
    // The step holds one of "current", "new", "confirm" or "fingerprint". Nothing in this function
    // sets "fingerprint"; the save helper gets stepState and can change it.
    var step by stepState
    // The Unit key runs this once. A Remove with a recently verified password clears the PIN and
    // finishes without asking for a digit.
    LaunchedEffect(Unit) {
        if (mode == PinMode.Remove && Api.recentlyVerifiedPassword()) { Security.clearPin(); onDone() }
    }
    // Each value exists both as a delegated var for local code and as its MutableState object,
    // which is what the suspend helpers get so they can write back.
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    var first by remember { mutableStateOf("") }
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Any step outside the three named ones gets the fingerprint title.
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
            // On the fingerprint step, back is hidden, so the only way forward is one of the
            // buttons that call onDone.
            if (step != "fingerprint") IconButton(onClick = onCancel) {
                Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
            }
        }
        AppMark(64)
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

        // This explanation shows only on the first entry of a new setup.
        if (mode == PinMode.Setup && step == "new") {
            Text(
                "Next time, open VelneVo with this PIN instead of your password.",
                color = muted, fontSize = 13.sp, textAlign = TextAlign.Center
            )
        }

        if (step == "fingerprint") {
            // canFp is worked out on every composition, so the choices follow the current hardware
            // state.
            val canFp = Security.biometricAvailable(ctx) && activity != null
            Text(
                if (canFp) "Unlock VelneVo with your fingerprint. Your PIN still works as a backup. The fingerprint never leaves this phone."
                else Security.biometricHint(ctx),
                color = muted, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            // This shows errors reported by the biometric prompt below.
            if (msg.isNotBlank()) Text(msg, color = fail, fontSize = 13.sp)
            if (canFp) {
                // canFp already requires a non-null activity, so the !! on it cannot fail here.
                // biometricEnabled is set only on a successful prompt, and a failure just fills
                // msg.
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
            // Skipping finishes the flow and leaves biometricEnabled as it was.
            TextButton(onClick = onDone) { Text(if (canFp) "Not now" else "Continue") }
        } else {
            Spacer(Modifier.height(4.dp))
            PinPad(
                pin = pin,
                onChange = { pin = it; msg = "" },
                enabled = !busy,
                onComplete = { entered ->
                    when (step) {
                        "current" -> {
                            // Checking the current PIN runs in the scope, and pinFlowVerify gets
                            // the step and message states so it can move on or report a mismatch.
                            busy = true
                            scope.launch { pinFlowVerify(mode, onDone, entered, busyState, pinState, msgState, stepState) }
                        }
                        "new" -> { first = entered; pin = ""; msg = ""; step = "confirm" }
                        "confirm" -> {
                            // The entry is compared with the one kept from the "new" step. For
                            // "111111" then "111112", both values are cleared and the user goes
                            // back to "new" with an error.
                            if (entered == first) {
                                busy = true; msg = ""
                                // The save runs only after a matching confirmation. busy keeps the
                                // pad locked while it runs.
                                scope.launch { pinFlowFinishSave(mode, onDone, entered, busyState, pinState, stepState) }
                            } else {
                                pin = ""; first = ""; msg = "PINs didn't match — choose a new one."
                                step = "new"
                            }
                        }
                    }
                }
            )
            if (msg.isNotBlank()) Text(msg, color = fail, fontSize = 13.sp)
            // setupOffered is recorded before cancelling, so declining still counts as having been
            // offered setup.
            if (mode == PinMode.Setup) TextButton(onClick = { Security.setupOffered = true; onCancel() }) {
                Text("Maybe later", color = muted)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun AccountScreen(onBack: () -> Unit, onPin: (PinMode) -> Unit, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    // bioOn is read once, when the screen first composes. Later changes are made through this
    // state by the lock-options card.
    val bioOn = remember { mutableStateOf(Security.biometricEnabled) }
    val bioMsg = remember { mutableStateOf("") }
    // A non-null updateInfo opens the update dialog below, and updMsg holds the text shown when no
    // dialog opens.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var updMsg by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }

    // pinSet is read again on every recomposition and passed to the lock-options card.
    val pinSet = Security.pinSet
    val signOut = remember(ctx, onSignOut) {
        {
            // Bij uitloggen altijd helemaal uit: flag uit én service stoppen.
            RelayPrefs.background = false
            // The background flag is cleared before the service is stopped, and both happen before
            // onSignOut.
            RelayService.stop(ctx)
            onSignOut()
        }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Account & security") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = navy)) }, containerColor = navy) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("🔒  Lock Velnevo", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Choose what opens the app: PIN or fingerprint.", color = muted, fontSize = 12.sp)
                }
            }

            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
                // The card gets the bioOn and bioMsg states so it can flip the fingerprint option
                // and show prompt errors in place.
                AccountScreenColumnContent(pinSet, onPin, ctx, activity, bioOn, bioMsg)
            }

            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("🔄  App update", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Check whether a newer Velnevo version is available. You choose if you want to update.", color = muted, fontSize = 12.sp)
                    // While checking is true the button is disabled, which prevents overlapping
                    // update checks.
                    Button(enabled = !checking, onClick = {
                        checking = true; updMsg = ""
                        scope.launch {
                            try {
                                // The network check runs on the IO dispatcher with the installed
                                // version code. A null result means no newer version was found.
                                val info = withContext(Dispatchers.IO) { Updater.checkForUpdate(BuildConfig.VERSION_CODE) }
                                if (info != null) updateInfo = info else updMsg = "You have the latest version (${BuildConfig.VERSION_NAME})."
                            } catch (e: Exception) {
                                // A SecurityException gets its own message, and every other
                                // exception gets the generic one.
                                updMsg = if (e is SecurityException) "Update server returned an unexpected address. Check again later." else "Could not check for updates."
                            }
                            // checking is cleared after both the success and the error path, which
                            // enables the button again.
                            checking = false
                        }
                    }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                        Text(if (checking) "Checking…" else "Check for updates")
                    }
                    if (updMsg.isNotEmpty()) Text(updMsg, color = muted, fontSize = 12.sp)
                }
            }

            BackgroundRelayCard()

            OutlinedButton(onClick = signOut, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp)) { Text("Sign out of Velnevo") }
            Text("Signing out removes the PIN and fingerprint lock from this phone.", color = muted, fontSize = 12.sp)
        }
    }
    // The dialog shows while updateInfo is set. Dismissing clears it, which removes the dialog on
    // the next composition.
    updateInfo?.let { info ->
        val dismiss = remember { { updateInfo = null } }
        UpdateDialog(info, dismiss)
    }
}

@Composable
fun BackgroundRelayCard() {
    val ctx = LocalContext.current
    // The switch starts from the stored preference and then tracks changes made here.
    var on by remember { mutableStateOf(RelayPrefs.background) }
    var msg by remember { mutableStateOf("") }
    // The callback ignores the per-permission result map and asks BlePerms.granted instead.
    // Turning on depends on that check alone, so a refused notification permission does not block
    // the relay.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (BlePerms.granted(ctx)) { RelayPrefs.background = true; on = true; RelayService.start(ctx); msg = "" }
        else msg = "Nearby devices permission is needed for the Bluetooth relay."
    }
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Bluetooth relay in background", fontWeight = FontWeight.SemiBold, color = Color.White, fontSize = 16.sp)
                    // When RelayService.supported() is false, the switch is disabled and this note
                    // replaces the description.
                    Text(if (!RelayService.supported()) "Needs Android 12 or newer." else "Keeps forwarding Bluetooth data from your sensors (those with Bluetooth relay on) while VelneVo is closed. Shows a notification while running and uses some battery.", color = muted, fontSize = 12.sp)
                }
                Switch(checked = on, enabled = RelayService.supported(), onCheckedChange = { c ->
                    if (c) {
                        // Bluetooth permissions, plus notifications on Android 13+, are requested before the relay starts
                        val ask = mutableListOf<String>().apply { addAll(BlePerms.needed()); if (android.os.Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS) }.toTypedArray()
                        // Turning the switch on only asks for permissions, and on becomes true
                        // only in the launcher callback. Turning it off clears the preference and
                        // stops the service right away.
                        launcher.launch(ask)
                    } else { RelayPrefs.background = false; on = false; RelayService.stop(ctx) }
                })
            }
            // This shows the message left by a permission refusal.
            if (msg.isNotBlank()) Text(msg, color = fail, fontSize = 12.sp)
        }
    }
}
