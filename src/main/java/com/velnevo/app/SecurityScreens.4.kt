package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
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
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun AccountScreen(onBack: () -> Unit, onPin: (PinMode) -> Unit, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition; later changes to Security.biometricEnabled
    // made elsewhere are not picked up until the screen is recreated.
    var bioOn by remember { mutableStateOf(Security.biometricEnabled) }
    var bioMsg by remember { mutableStateOf("") }
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var updMsg by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }

    val pinSet = Security.pinSet
    // Keyed on ctx and onSignOut so the lambda is rebuilt only when one of them changes, not on
    // every recomposition.
    val signOut = remember(ctx, onSignOut) {
        {
            // Bij uitloggen altijd helemaal uit: flag uit én service stoppen.
            RelayPrefs.setBackground(false)
            RelayService.stop(ctx)
            // The caller's sign-out runs last, after the flag is cleared and the service is
            // stopped.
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
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onPin(PinMode.SETUP) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                        Text(if (pinSet) "Change PIN code" else "Set PIN code")
                    }
                    if (pinSet) {
                        OutlinedButton(onClick = { onPin(PinMode.REMOVE) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text("Remove PIN") }
                    }

                    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = navyCard))
                    {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) { Text("Fingerprint & face", color = Color.White, fontWeight = FontWeight.Medium); Text("Lock with your fingerprint or Face ID.", color = muted, fontSize = 12.sp) }
                            Switch(
                                checked = bioOn,
                                onCheckedChange = if (canBiometric(ctx)) { enable ->
                                    val act = activity
                                    when {
                                        // Prompting needs a FragmentActivity; when the context is
                                        // anything else, only the message is shown and nothing is
                                        // stored.
                                        act == null -> bioMsg = "Open Account from the main screen (not the PIN lock) to enable fingerprint."
                                        // The switch turns on only in onSuccess, after
                                        // verification; until then bioOn stays false. Any error
                                        // forces it off and shows the error text.
                                        enable -> actionPromptBiometric(act, "Lock with fingerprint", "Verify to enable fingerprint",
                                            onSuccess = { Security.biometricEnabled = true; bioOn = true; bioMsg = "Fingerprint enabled." },
                                            onError = { bioMsg = it; bioOn = false })
                                        else -> { Security.biometricEnabled = false; bioOn = false; bioMsg = "Fingerprint disabled." }
                                    }
                                } else null,
                                colors = SwitchDefaults.colors(checkedThumbColor = teal, checkedTrackColor = tealDk))
                        }
                        if (!canBiometric(ctx)) Text("No fingerprint set up on this device.", color = muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
                        if (bioMsg.isNotEmpty()) Text(bioMsg, color = muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp))
                    }
                }
            }

            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("🔄  App update", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Check whether a newer Velnevo version is available. You choose if you want to update.", color = muted, fontSize = 12.sp)
                    // Disabled while a check runs, so only one check is in flight at a time.
                    Button(enabled = !checking, onClick = {
                        checking = true; updMsg = ""
                        scope.launch {
                            try {
                                // The network check runs on the IO dispatcher; the state writes
                                // below run back in the scope's own context.
                                val info = withContext(Dispatchers.IO) { Updater.checkForUpdate(BuildConfig.VERSION_CODE) }
                                // A null result is shown as "latest version". A non-null result
                                // opens the dialog below instead of setting a message.
                                if (info != null) updateInfo = info else updMsg = "You have the latest version (${BuildConfig.VERSION_NAME})."
                            } catch (e: Exception) {
                                // SecurityException gets its own message; every other exception
                                // gets the generic one.
                                updMsg = if (e is SecurityException) "Update server returned an unexpected address. Check again later." else "Could not check for updates."
                            }
                            // Reached after both the success and the failure paths, which
                            // re-enables the button.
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
    // Drawn outside the Scaffold and shown only while updateInfo is non-null. Dismissing clears
    // updateInfo, which removes the dialog.
    updateInfo?.let { info ->
        val dismiss = remember { { updateInfo = null } }
        UpdateDialog(info, dismiss)
    }
}
