package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun EditDeviceScreen(
    id: Int,
    onBack: () -> Unit,
    onRemoved: () -> Unit,
    onAuthLost: () -> Unit,
) {
    var d by remember { mutableStateOf<JSONObject?>(null) }
    var types by remember { mutableStateOf<List<String>>(emptyList()) }
    val form = remember { mutableStateMapOf<String, String>() }
    var err by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    var confirmMac by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on id, so a new id reloads. Device types load only after the device loads, so a failed
    // device load leaves the type list empty.
    LaunchedEffect(id) {
        try {
            val loaded = withContext(Dispatchers.IO) { loadDevice(id) }
            fill(form, { d = it }, loaded)
            val items = withContext(Dispatchers.IO) { loadItems() }
            // Types come from the first item's "device_types" array; no item or no array gives an
            // empty list.
            types = itemsList(items).firstOrNull()?.optJSONArray("device_types")
                ?.let { a -> List(a.length()) { j -> a.getString(j) } }
                ?: emptyList()
        } catch (e: ApiException) {
            // A 401 leaves the screen through onAuthLost instead of showing an error.
            if (e.code == 401) onAuthLost() else err = e.message ?: "Failed"
        } catch (e: Exception) {
            err = "Network error"
        }
    }

    // Local copy so the null check below smart-casts; the delegated d cannot be smart-cast.
    val dev = d
    val newMac = normMac(form["mac"] ?: "")
    // Stays false until the device has loaded. Compares the normalized field value with the stored
    // MAC, so the warning and confirmation follow the normalized form.
    val macChanged = dev != null && newMac != dev.optString("mac")

    Scaffold(
        topBar = { SimpleTop("Edit device", dev?.optString("name"), onBack) },
        containerColor = navy,
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
                .imePadding(), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Until the device loads, a load error replaces the spinner; return@Column skips the
            // whole form.
            if (dev == null) {
                if (err.isNotBlank()) Text(err, color = fail) else CircularProgressIndicator()
                return@Column
            }
            FormField(form, "name", "Name", 128)
            Text("Device type", color = muted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Read once per composition of the row; the selected type is highlighted with ok.
                val cur = form["device_type"]
                types.forEach { t ->
                    TextButton(onClick = { form["device_type"] = t }) { Text(t, color = if (t == cur) ok else muted) }
                }
            }
            FormField(form, "device_model", "Model (optional)", 64)
            FormField(form, "location", "Location (optional)", 128)
            FormField(form, "notes", "Notes (optional)", 1000, single = false)
            // Unlike FormField, this field has no length cap.
            val mac = form["mac"] ?: ""
            OutlinedTextField(
                value = mac,
                onValueChange = { form["mac"] = it },
                label = { Text("ESP MAC address (12 hex characters)") },
                supportingText = { if (macChanged) Text("MAC will change", color = fail) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (msg.isNotBlank()) Text(msg, color = ok, fontSize = 13.sp)
            if (err.isNotBlank()) Text(err, color = fail, fontSize = 13.sp)
            // Disabled while a save or remove runs and while the name is blank.
            Button(
                onClick = {
                    // A MAC change has to be confirmed before saving
                    if (macChanged) confirmMac = true
                    else save(macChanged, newMac, form, scope, { err = it }, { busy = it }, { msg = it }, onAuthLost, id) { d = it }
                },
                enabled = !busy && (form["name"]?.isNotBlank() == true),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(if (busy) "Saving…" else "Save") }
            Text("Tank, alarm and sensor parameters are under Sensor settings.", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { confirmRemove = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = fail),
            ) { Text("Remove") }
        }
    }

    // The dialog closes before remove starts; busy then disables both buttons.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = { confirmRemove = false; remove(scope, { busy = it }, onRemoved, onAuthLost, id, { err = it }) }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            title = { Text("Remove ${dev?.optString("name")}?") },
            text = { Text("This cannot be undone.") },
        )
    }
    // newMac and macChanged are read when the dialog composes, so Save sends the MAC shown in the
    // title.
    if (confirmMac) {
        AlertDialog(
            onDismissRequest = { confirmMac = false },
            confirmButton = { TextButton(onClick = { confirmMac = false; save(macChanged, newMac, form, scope, { err = it }, { busy = it }, { msg = it }, onAuthLost, id) { d = it } }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { confirmMac = false }) { Text("Cancel") } },
            title = { Text("Change MAC to ${prettyMac(newMac)}?") },
            text = { Text("The device will be identified by the new MAC address.") },
        )
    }
}

/**
 * Edits are cut to max characters: pasting 130 into a 128 field keeps the first 128. A missing key
 * shows as empty. Multi-line fields start at three lines.
 */
@Composable
private fun FormField(form: MutableMap<String, String>, k: String, label: String, max: Int, single: Boolean = true) {
    val v = form[k] ?: ""
    OutlinedTextField(
        value = v,
        onValueChange = { form[k] = it.take(max) },
        label = { Text(label) },
        singleLine = single,
        minLines = if (single) 1 else 3,
        modifier = Modifier.fillMaxWidth(),
    )
}
