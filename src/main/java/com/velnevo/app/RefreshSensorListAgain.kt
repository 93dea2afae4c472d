/*
 * Repeats refreshSensorList step for step: sets refreshing, runs a manual reload, then clears the
 * flag once the load returns.
 */
package com.velnevo.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshSensorListAgain(
    refreshing: MutableState<Boolean>,
    onAuthLost: () -> Unit,
    devices: MutableState<List<JSONObject>?>,
    err: MutableState<String>,
) {
    refreshing.value = true
    loadSensorList(onAuthLost, devices, err, isManualRefresh = true)
    refreshing.value = false
}
