package com.velnevo.app

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Relays this sensor's Bluetooth advertisements while the detail screen is open: the per-device
 * switch, the prerequisites (permission, Bluetooth on, location on below Android 12) and the scan.
 */
@Composable
fun BleRelayCard(dev: JSONObject, onAuthLost: () -> Unit) {
    val ctx = LocalContext.current
    val id = dev.optInt("id")
    var on by remember(id) { mutableStateOf(RelayPrefs.enabled(ctx, id, str(dev, "add_method"), str(dev, "connection_mode"))) }
    val lastAdv = remember(id) { mutableStateOf<Adv?>(null) }
    val uploads = remember(id) { mutableIntStateOf(0) }
    val scanStatus = remember(id) { mutableStateOf("") }
    val log = remember { BleLog() }
    val scope = rememberCoroutineScope()
    val (problem, onOpen) = rememberBleProblem()
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Bluetooth relay", color = Color.White, fontWeight = FontWeight.SemiBold)
                    Text("While this screen is open, this phone forwards the sensor's Bluetooth data to VelneVo.",
                        color = muted, fontSize = 12.sp)
                }
                Spacer(Modifier.width(8.dp))
                Switch(checked = on, onCheckedChange = { on = it; RelayPrefs.set(ctx, id, it) })
            }
            if (on) BleRelayCardContent(id, ctx, log, dev.optInt("refresh_seconds", 60), scope, onAuthLost,
                prettyMac(dev.optString("mac")), lastAdv, uploads, scanStatus, problem == null, problem, onOpen)
        }
    }
}

/**
 * What keeps the phone from scanning (null when nothing does) and the action that fixes it:
 * the permission, Bluetooth on and, below Android 12, location on. They are read again whenever
 * the screen resumes, e.g. after the permission prompt or the settings screen.
 */
@Composable
internal fun rememberBleProblem(): Pair<String?, () -> Unit> {
    val ctx = LocalContext.current
    var checks by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { checks++ }
    val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { checks++ }
    val granted = remember(checks) { BlePerms.granted(ctx) }
    val btOn = remember(checks) { BlePerms.enabled(ctx) }
    val locationOff = remember(checks) { BlePerms.locationOff(ctx) }
    val problem = when {
        !granted -> BlePerms.explain()
        !btOn -> "Bluetooth is switched off. Turn it on to hear your sensors."
        locationOff -> "Location is switched off. Android 8–11 needs it on to hear Bluetooth sensors."
        else -> null
    }
    return problem to {
        when {
            !granted -> perms.launch(BlePerms.needed())
            !btOn -> ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            else -> ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }
}

/** A missing prerequisite, with the button that fixes it. */
@Composable
fun ProblemCard(text: String, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(warn.copy(alpha = 0.12f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, color = warn, fontSize = 13.sp)
        OutlinedButton(onClick = onOpen) { Text("Fix this") }
    }
}

/** Uploads one heard advertisement; a 401 ends the session, other errors show in scanStatus. */
internal suspend fun scanHit(onAuthLost: () -> Unit, id: Int, adv: Adv, uploads: MutableIntState, scanStatus: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { RelayPrefs.uploadAdv(id, adv) }
        uploads.intValue++
        scanStatus.value = ""
    } catch (e: ApiException) {
        if (e.code == 401) onAuthLost() else scanStatus.value = e.message ?: "Upload failed"
    } catch (e: Exception) { scanStatus.value = "Network error" }
}
