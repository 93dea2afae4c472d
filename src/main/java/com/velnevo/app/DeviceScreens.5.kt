package com.velnevo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Helpers of the edit screen: filling the device form and the save and remove coroutines.

private fun fillForm(
    form: SnapshotStateMap<String, String>, d: MutableState<JSONObject?>, x: JSONObject,
) {
    d.value = x
    form["name"] = x.optString("name")
    form["device_type"] = x.optString("device_type")
    form["device_model"] = x.str("device_model") ?: ""
    form["location"] = x.str("location") ?: ""
    form["notes"] = x.str("notes") ?: ""
    // Shows the display form of the MAC, falling back to the raw value when it is blank or absent.
    form["mac"] = x.optString("mac_display").ifBlank { x.optString("mac") }
}

private fun saveDevice(
    macChanged: Boolean, newMac: String,
    form: SnapshotStateMap<String, String>, d: MutableState<JSONObject?>,
    busy: MutableState<Boolean>, err: MutableState<String>, msg: MutableState<String>,
    onAuthLost: () -> Unit, id: Int, scope: CoroutineScope,
) {
    // Validates before busy is set, so a rejected MAC returns without leaving the form locked.
    if (macChanged && !macOk(newMac)) { err.value = "A MAC has 12 hex digits"; return }
    busy.value = true; err.value = ""; msg.value = ""
    val body = JSONObject()
        .put("name", form["name"]?.trim())
        .put("device_type", form["device_type"])
        .put("device_model", form["device_model"] ?: "")
        .put("location", form["location"] ?: "")
        .put("notes", form["notes"] ?: "")
    // The MAC is sent only when edited, so an unchanged one is never rechecked.
    if (macChanged) body.put("mac", newMac)
    scope.launch {
        try {
            val x = withContext(Dispatchers.IO) { Api.updateDevice(id, body) }
            // Refills the form from the server's reply, so the screen shows what was stored, such
            // as the trimmed name.
            fillForm(form, d, x)
            msg.value = "Device details saved."
        } catch (e: ApiException) {
            // A 401 goes to onAuthLost and shows no error text.
            if (e.code == 401) onAuthLost() else err.value = e.message ?: "Save failed"
        } catch (e: Exception) {
            err.value = "Network error"
        } finally { busy.value = false }
    }
}

private fun removeDevice(
    busy: MutableState<Boolean>, err: MutableState<String>,
    onAuthLost: () -> Unit, onRemoved: () -> Unit, id: Int,
    scope: CoroutineScope,
) {
    busy.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { Api.deleteDevice(id) }
            // Runs only after the delete succeeded.
            onRemoved()
        } catch (e: ApiException) {
            if (e.code == 401) onAuthLost() else err.value = e.message ?: "Remove failed"
        } catch (e: Exception) {
            err.value = "Network error"
        } finally { busy.value = false }
    }
}
