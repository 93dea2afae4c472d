package com.velnevo.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BackgroundRelayCard() {
    val ctx = LocalContext.current
    // The saved preference is read only once, when this card first appears.
    var on by remember { mutableStateOf(RelayPrefs.background) }
    var msg by remember { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only the Bluetooth permissions decide whether the relay starts, so a refused
        // notification permission does not block it. The preference, the switch and the service
        // all change together, and the old error is cleared.
        if (BlePerms.granted(ctx)) { RelayPrefs.background = true; on = true; RelayService.start(ctx); msg = "" }
        else msg = "Nearby devices permission is needed for the Bluetooth relay."
    }
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Bluetooth relay in background", fontWeight = FontWeight.SemiBold, color = Color.White, fontSize = 16.sp)
                    // The switch below is disabled on the same check, so an unsupported device can
                    // never start the relay.
                    Text(if (!RelayService.supported()) "Needs Android 12 or newer." else "Keeps forwarding Bluetooth data from your sensors (those with Bluetooth relay on) while VelneVo is closed. Shows a notification while running and uses some battery.", color = muted, fontSize = 12.sp)
                }
                // Turning the switch on changes nothing until the permission result comes back, so
                // it stays off if the user refuses. Turning it off stops the service at once
                // without asking.
                Switch(checked = on, enabled = RelayService.supported(), onCheckedChange = { c ->
                    if (c) {
                        // Bluetooth permissions, plus notifications on Android 13+, are requested before the relay starts
                        val ask = mutableListOf<String>().apply { addAll(BlePerms.needed()); if (android.os.Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS) }.toTypedArray()
                        launcher.launch(ask)
                    } else { RelayPrefs.background = false; on = false; RelayService.stop(ctx) }
                })
            }
            // The message shows only after a refused request and is cleared by a later grant.
            if (msg.isNotBlank()) Text(msg, color = fail, fontSize = 12.sp)
        }
    }
}
