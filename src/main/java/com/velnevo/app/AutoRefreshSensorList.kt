/*
 * Polls in a loop that waits 30 s before each non-manual reload, so the first reload comes after a
 * delay; it ends only when the calling coroutine is cancelled.
 */
package com.velnevo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

// Reloads the sensor list every 30 seconds, forever.
internal suspend fun autoRefreshSensorList(
    onAuthLost: () -> Unit,
    devices: MutableState<List<JSONObject>?>,
    err: MutableState<String>,
) {
    while (true) {
        delay(30_000L)
        loadSensorList(onAuthLost, devices, err, isManualRefresh = false)
    }
}
