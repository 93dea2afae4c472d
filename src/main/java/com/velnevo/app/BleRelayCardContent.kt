/*
 * Renders the relay card and runs the Bluetooth scan that feeds it. If the prerequisites fail, the
 * function stops early. Otherwise, while the screen is started, it scans for one MAC address and
 * turns each result into an Adv stored in lastAdv. Changed broadcasts are logged, and scanHit is
 * launched whenever RelayPrefs reports the address is due. The rest of the body draws lastAdv, the
 * uploads count and scanStatus, which the caller owns and the scan callbacks write.
 */
package com.velnevo.app

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Body of the relay card: shows the problem card while the prerequisites are
 * missing, otherwise scans for this sensor's advertisements and shows what
 * was heard.
 */
@Composable
internal fun BleRelayCardContent(
    uploadId: Int,
    relayCtx: Context,
    bleLog: BleLog,
    refreshSeconds: Int,
    scope: CoroutineScope,
    relayOnAuthLost: () -> Unit,
    macPretty: String,
    lastAdv: MutableState<Adv?>,
    uploads: MutableIntState,
    scanStatus: MutableState<String>,
    fixesOk: Boolean,
    problem: String?,
    onOpen: () -> Unit,
) {
    // Returning here skips the LaunchedEffect, so no scan runs; a null problem renders nothing at
    // all.
    if (!fixesOk) {
        if (problem != null) ProblemCard(text = problem, onOpen = onOpen)
        return
    }

    val life = LocalLifecycleOwner.current.lifecycle
    // Scan only while the screen is STARTED, filtered to this sensor's MAC,
    // and restart the scan every 25 minutes.
    LaunchedEffect(uploadId) {
        // The block is cancelled when the lifecycle drops below STARTED and rerun when it returns,
        // so each pass builds a fresh scanner.
        life.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val scanner = BleScanner(
                relayCtx,
                onResult = { result ->
                    val adv = result.toAdv(lastAdv.value)
                    val changed = lastAdv.value?.raw?.contentEquals(adv.raw) != true
                    lastAdv.value = adv
                    if (changed && adv.count <= 50) bleLog.add(adv.describe())
                    // Only broadcasts with bytes are relayed, and only when due for this address.
                    if (adv.raw.isNotEmpty() && RelayPrefs.due(adv.address, refreshSeconds)) {
                        // The upload is launched on the caller's scope, so it is not cancelled
                        // when this effect stops scanning.
                        scope.launch { scanHit(relayOnAuthLost, uploadId, adv, uploads, scanStatus) }
                    }
                },
                onFail = { scanStatus.value = scanFailText(it) },
            )
            try {
                while (true) {
                    // A non-null result from start becomes the visible status; a null result
                    // leaves the previous status in place.
                    scanner.start(
                        filters = listOf(ScanFilter.Builder().setDeviceAddress(macPretty).build()),
                        mode = ScanSettings.SCAN_MODE_BALANCED,
                    )?.let { scanStatus.value = it }
                    // 25 × 60,000 ms is 1,500,000 ms between restarts.
                    delay(25 * 60_000L)
                    scanner.stop()
                    delay(1_000L) // pause between stop and the next start
                }
            } finally {
                // Runs on cancellation as well, so leaving STARTED always stops the scan.
                scanner.stop()
            }
        }
    }
    val adv = lastAdv.value
    if (adv == null) {
        Text(
            "Listening… (no Bluetooth signal from this sensor yet)",
            color = muted,
            fontSize = 12.sp,
        )
    } else {
        // The displayed interval is floored at 3, so a refreshSeconds of 1 reads "every 3 s".
        Text(
            "Heard ${adv.count}× · ${adv.rssi} dBm · ${uploads.intValue} uploads (every ${maxOf(3, refreshSeconds)} s at most)",
            color = Color.White,
            fontSize = 12.sp,
        )
        // A null frame shows the fallback note instead of a decoded level.
        adv.frame?.let { Text(LevelDecode.describe(it), color = cyan, fontSize = 12.sp) }
            ?: Text(
                "This broadcast isn't a level frame for this MAC, so only the raw bytes are kept.",
                color = muted,
                fontSize = 11.sp,
            )
        Text(
            hex(adv.raw),
            color = muted,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(navy)
                .padding(8.dp),
        )
    }
    // A blank status hides the warning line.
    if (scanStatus.value.isNotBlank()) {
        Text(scanStatus.value, color = warn, fontSize = 12.sp)
    }
}
