/*
 * Builds the add-device and edit-device screens with Jetpack Compose, plus the MAC helpers both
 * screens use. Each screen keeps its input in remembered state and loads its data once in a
 * LaunchedEffect on the IO dispatcher. It then hands its state holders to top-level helpers that
 * start the network request in the screen's coroutine scope. Those helpers set a busy flag before
 * launching and clear it in finally, send a 401 to onAuthLost, and write any other failure into
 * the error state the screen shows. MAC text is normalised with normMac and checked with macOk
 * before it is sent.
 */
package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Display names for the device type codes. */
val TYPE_NAMES = mapOf(
    "Liquid" to "Liquid level", "Flow" to "Flow", "Level" to "Level monitor",
    "LPG" to "LPG / propane", "4G" to "4G (TLC2509-4G)", "Waste" to "Waste bin"
)

/**
 * Trims and lowercases, then deletes all whitespace, colons, dots and hyphens, so " AA:bb-CC.dd ee
 * FF" becomes "aabbccddeeff". Any other character is kept, which makes macOk fail later.
 */
fun normMac(v: String) = v.trim().lowercase().replace(Regex("[\\s:.\\-]"), "")
/**
 * Accepts exactly 12 lowercase hex digits, so it expects normMac output. "AABBCCDDEEFF" fails
 * until it is lowercased, and 11 or 13 digits always fail.
 */
fun macOk(v: String) = Regex("^[0-9a-f]{12}$").matches(v)
/**
 * Splits into pairs and joins them with colons, so "aabbccddeeff" gives "AA:BB:CC:DD:EE:FF". Any
 * string that fails macOk yields an empty string.
 */
fun prettyMac(m: String) = if (macOk(m)) m.chunked(2).joinToString(":").uppercase() else ""

/**
 * Navy top bar with a white title, a smaller subtitle line drawn only when sub is non-null, and a
 * back arrow that calls onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SimpleTop(title: String, sub: String?, onBack: () -> Unit) {
    TopAppBar(
        title = { Column { Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            if (sub != null) Text(sub, color = muted, fontSize = 12.sp) } },
        navigationIcon = { IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) } },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = navy)
    )
}

/**
 * Form for registering a device by vendor and MAC. Its state lives in remembered holders that are
 * passed by reference to AddDeviceScreenSubmit, which writes busy, err, type and showType back
 * from its coroutine. On success the new id goes to onAdded.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddDeviceScreen(onBack: () -> Unit, onAdded: (Int) -> Unit, onScan: () -> Unit, onAuthLost: () -> Unit) {
    val vendors = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val vendor = remember { mutableStateOf("") }
    val mac = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("auto") }   // auto | Liquid | Flow
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val showType = remember { mutableStateOf(false) }  // advanced override collapsed by default
    val conn = remember { mutableStateOf("cloud") }      // "cloud" | "ble_relay" (Bluetooth-only)
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition. The first vendor's product_code is
    // preselected. With an empty list the vendor stays blank, which keeps the Add button disabled.
    // A 401 calls onAuthLost instead of showing an error.
    LaunchedEffect(Unit) {
        try {
            vendors.value = itemsList(withContext(Dispatchers.IO) { Api.get("/devices/vendors") })
            vendor.value = vendors.value.firstOrNull()?.optString("product_code") ?: ""
        } catch (e: ApiException) {
            if (e.code == 401) onAuthLost() else err.value = e.message ?: "Failed"
        } catch (e: Exception) { err.value = "Network error" }
    }

    // Normalised MAC ID, checked on every keystroke.
    val n = normMac(mac.value)
    // Recomputed on each recomposition from the raw field text, so typing "aa:bb:cc:dd:ee:ff"
    // becomes valid once the twelfth digit is in.
    val valid = macOk(n)
    // Null when no vendor is loaded or the selected code is not in the list; types then falls back
    // to Liquid and Flow.
    val vendorObj = vendors.value.firstOrNull { it.optString("product_code") == vendor.value }
    // Types offered by the selected vendor, with a default pair when it lists none.
    val types = vendorObj?.optJSONArray("device_types")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        ?: listOf("Liquid", "Flow")
    val isBle = conn.value == "ble_relay"

    // Scaffold with the navy background and a top bar with a back action.
    Scaffold(
        topBar = { SimpleTop("Add a device", null, onBack) },
        containerColor = Navy,
    ) { pad ->
    Column(
        Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).imePadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Both buttons share the row width equally through weight(1f). "Manual" does nothing on
        // click because manual entry is the form below; only "Scan Bluetooth" leaves the screen,
        // through onScan.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Button(
                onClick = { /* Manual — the vendor chip selected below */ },
                modifier = Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Manual") }
            OutlinedButton(
                onClick = onScan,
                modifier = Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Scan Bluetooth") }
        }
        Text(
            "Pick the vendor and type the MAC ID printed on the sensor. VelneVo finds it on the " +
                "vendor cloud, detects its type and sets it up for you. Or use Scan Bluetooth to find a sensor near you.",
            color = Muted, fontSize = 13.sp,
        )
        Text("Vendor", color = Muted, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            vendors.value.forEach { v ->
                val code = v.optString("product_code")
                // Choosing a vendor clears any error left from an earlier attempt. The label falls
                // back to the product code when the vendor has no name.
                FilterChip(
                    selected = vendor.value == code,
                    onClick = { vendor.value = code; err.value = "" },
                    label = { Text(v.optString("name", code)) },
                )
            }
        }

        // Connection mode: "Internet" (EPT cloud) vs "Bluetooth" (relayed via the phone, no cloud).
        Text("Connection", color = Muted, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picking Bluetooth resets the type to "auto", and picking any concrete type chip
            // below switches back to cloud. The chips therefore clear one setting when the other
            // is chosen.
            listOf("cloud" to "Internet", "ble_relay" to "Bluetooth").forEach { (key, label) ->
                FilterChip(
                    selected = conn.value == key,
                    onClick = { conn.value = key; if (key == "ble_relay") type.value = "auto" },
                    label = { Text(label) },
                )
            }
        }
        if (isBle) {
            Text(
                "Bluetooth-only sensor: VelneVo gets readings through your phone, and the EPT cloud isn't used. Turn on Bluetooth relay on the sensor screen.",
                color = Muted, fontSize = 12.sp,
            )
        }
        // Shows the user's own text rather than the normalised value; the normalised n is what
        // gets submitted. Error styling appears only once something is typed, so an empty field is
        // not marked red.
        OutlinedTextField(
            value = mac.value, onValueChange = { mac.value = it }, label = { Text("MAC ID") },
            placeholder = { Text("12-digit MAC printed on the sensor") },
            supportingText = {
                val msg = if (valid) {
                    val pretty = Regex("^[0-9A-F]{12}\$").run { if (n.matches(this)) n else mac.value.trim() }
                    "MAC: $pretty"
                } else if (mac.value.isBlank()) {
                    "Type the 12-digit MAC printed on the sensor."
                } else "That doesn't look like a MAC ID — check the 12 characters."
                Text(msg, color = Muted)
            },
            isError = mac.value.isNotBlank() && !valid,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // Input is cut to 128 characters as it is typed. A blank name is left out of the request.
        OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(128) }, label = { Text("Name (optional)") },
            placeholder = { Text("Defaults to the MAC ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())

        // The type picker starts collapsed and is toggled here. The label shows the current
        // choice, which is "auto" unless the user or a failed add has set one.
        TextButton(onClick = { showType.value = !showType.value }) {
            Text("Sensor type: ${type.value}")
        }
        if (showType.value) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf("auto") + types).forEach { t ->
                    FilterChip(
                        selected = type.value == t,
                        onClick = { type.value = t; if (t != "auto") conn.value = "cloud" },
                        label = { Text(t) },
                    )
                }
            }
        }

        if (err.value.isNotBlank()) Text(err.value, color = Fail, fontSize = 13.sp)

        // Enabled once the MAC is valid, a vendor is chosen and no request is running.
        val enabled = valid && vendor.value.isNotBlank() && !busy.value
        // Disabled while busy, and AddDeviceScreenSubmit repeats the valid and busy checks.
        // Because busy is set before the coroutine launches, a second tap before recomposition
        // returns without sending anything.
        Button(
            onClick = { AddDeviceScreenSubmit(valid, scope, busy, err, n, onAdded, onAuthLost, vendor, name, type, conn, showType) },
            modifier = Modifier.fillMaxWidth().height(50.dp), enabled = enabled,
            shape = RoundedCornerShape(14.dp),
        ) { Text(if (busy.value) "Adding…" else "Add device") }
    }
    }
}

/**
 * Edit form for an existing device. The loaded record lives in dState. The editable fields live in
 * the form map under "name", "device_type", "device_model", "location", "notes" and "mac".
 * fillForm, saveDevice and removeDevice receive the raw state holders so they can update the
 * screen from their coroutines.
 */
@Composable
fun EditDeviceScreen(
    id: Int,
    onBack: () -> Unit,
    onRemoved: () -> Unit,
    onAuthLost: () -> Unit,
) {
    // Read through the d delegate. The holder itself goes to fillForm and saveDevice so they can
    // replace the record.
    val dState = remember { mutableStateOf<JSONObject?>(null) }
    val d by dState
    var types by remember { mutableStateOf<List<String>>(emptyList()) }
    // A snapshot map, so writes from FormField or fillForm recompose the fields that read them.
    val form = remember { mutableStateMapOf<String, String>() }
    val errState = remember { mutableStateOf("") }
    var err by errState
    val msgState = remember { mutableStateOf("") }
    val msg by msgState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    var confirmRemove by remember { mutableStateOf(false) }
    var confirmMac by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Restarts if id changes. The device loads first and fills the form, and the vendor fetch
    // comes after it. If only the vendor fetch fails, the form still shows, with the error and an
    // empty type list.
    LaunchedEffect(id) {
        try {
            val loaded = withContext(Dispatchers.IO) { loadDevice(id) }
            fillForm(form, dState, loaded)
            val items = withContext(Dispatchers.IO) { loadVendors() }
            // Types come from the first vendor returned, whichever vendor the device belongs to. A
            // missing device_types array gives an empty list, which shows no type buttons.
            types = itemsList(items).firstOrNull()?.optJSONArray("device_types")
                ?.let { a -> List(a.length()) { j -> a.getString(j) } }
                ?: emptyList()
        } catch (e: ApiException) {
            if (e.code == 401) onAuthLost() else err = e.message ?: "Failed"
        } catch (e: Exception) {
            err = "Network error"
        }
    }

    // Copied to a local because a delegated property cannot be smart-cast; after the null check
    // below, dev can be used as non-null.
    val dev = d
    // Recomputed on every recomposition from the field text and compared in normalised form. If
    // the record's mac is "aabbccddeeff", typing "AA:BB:CC:DD:EE:FF" normalises to the same value
    // and does not count as a change.
    val newMac = normMac(form["mac"] ?: "")
    val macChanged = dev != null && newMac != dev.optString("mac")

    Scaffold(
        topBar = { SimpleTop("Edit device", dev?.optString("name"), onBack) },
        containerColor = navy,
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
                .imePadding(), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Until the record arrives, only a spinner is shown, or the error if loading failed;
            // return@Column skips the rest of the form.
            if (dev == null) {
                if (err.isNotBlank()) Text(err, color = fail) else CircularProgressIndicator()
                return@Column
            }
            FormField(form, "name", "Name", 128)
            Text("Device type", color = muted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Read outside the buttons so the current type is drawn in ok colour and the
                // others in muted.
                val cur = form["device_type"]
                types.forEach { t ->
                    TextButton(onClick = { form["device_type"] = t }) { Text(t, color = if (t == cur) ok else muted) }
                }
            }
            FormField(form, "device_model", "Model (optional)", 64)
            FormField(form, "location", "Location (optional)", 128)
            FormField(form, "notes", "Notes (optional)", 1000, single = false)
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
            // Save is enabled only when the name is non-blank. A valid changed MAC goes through
            // the confirm dialog first, and an unchanged MAC saves directly. An invalid changed
            // MAC reaches saveDevice, which reports the error without sending a request.
            Button(
                onClick = {
                    // A MAC change has to be confirmed before saving
                    if (macChanged && macOk(newMac)) confirmMac = true
                    else saveDevice(macChanged, newMac, form, dState, busyState, errState, msgState, onAuthLost, id, scope)
                },
                enabled = !busy && (form["name"]?.isNotBlank() == true),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(if (busy) "Saving…" else "Save") }
            Text("Tank, alarm and sensor parameters are under Sensor settings.", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Only opens the confirmation; the delete request runs from the dialog.
            OutlinedButton(
                onClick = { confirmRemove = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = fail),
            ) { Text("Remove") }
        }
    }

    // The dialogs are drawn outside the Scaffold so they overlay the whole screen. Each flag is
    // cleared before its action runs, so the dialog closes at once.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = { confirmRemove = false; removeDevice(busyState, errState, onAuthLost, onRemoved, id, scope) }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            title = { Text("Remove ${dev?.optString("name")}?") },
            text = { Text("This cannot be undone.") },
        )
    }
    // Opened only when the Save button saw a changed, valid MAC. Confirming calls saveDevice with
    // the macChanged and newMac of the current composition.
    if (confirmMac) {
        AlertDialog(
            onDismissRequest = { confirmMac = false },
            confirmButton = { TextButton(onClick = { confirmMac = false; saveDevice(macChanged, newMac, form, dState, busyState, errState, msgState, onAuthLost, id, scope) }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { confirmMac = false }) { Text("Cancel") } },
            title = { Text("Change MAC to ${prettyMac(newMac)}?") },
            text = { Text("The device will be identified by the new MAC address.") },
        )
    }
}

/**
 * Text field bound to one key of the form map. A missing key shows as empty, input is cut to max
 * characters, and multi-line fields start at three lines.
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

// Helpers of the edit screen: filling the device form and the save and remove coroutines.

private fun fillForm(
    form: SnapshotStateMap<String, String>, d: MutableState<JSONObject?>, x: JSONObject,
) {
    // Sets the record before the fields, so the loaded state and the form come from the same
    // object. Optional fields that come back null are stored as empty strings. The MAC field uses
    // mac_display and falls back to mac when mac_display is blank or absent.
    d.value = x
    form["name"] = x.optString("name")
    form["device_type"] = x.optString("device_type")
    form["device_model"] = x.str("device_model") ?: ""
    form["location"] = x.str("location") ?: ""
    form["notes"] = x.str("notes") ?: ""
    form["mac"] = x.optString("mac_display").ifBlank { x.optString("mac") }
}

/**
 * Validates, builds the request body from the form and sends it through patchDevice in scope. On
 * success the response refills the form and the record, so macChanged is then recomputed against
 * the saved MAC.
 */
private fun saveDevice(
    macChanged: Boolean, newMac: String,
    form: SnapshotStateMap<String, String>, d: MutableState<JSONObject?>,
    busy: MutableState<Boolean>, err: MutableState<String>, msg: MutableState<String>,
    onAuthLost: () -> Unit, id: Int, scope: CoroutineScope,
) {
    // Rejects a changed MAC that is not 12 hex digits before busy is set. msg is cleared so an old
    // success line does not sit beside the error.
    if (macChanged && !macOk(newMac)) { msg.value = ""; err.value = "A MAC has 12 hex digits"; return }
    // Clears both messages so only the outcome of this save is shown.
    busy.value = true; err.value = ""; msg.value = ""
    val body = JSONObject()
        .put("name", form["name"]?.trim())
        .put("device_type", form["device_type"])
        .put("device_model", form["device_model"] ?: "")
        .put("location", form["location"] ?: "")
        .put("notes", form["notes"] ?: "")
    // The MAC is sent only when it differs from the record, and already normalised, so
    // "AA-BB-CC-DD-EE-FF" goes out as "aabbccddeeff".
    if (macChanged) body.put("mac", newMac)
    scope.launch {
        try {
            val x = withContext(Dispatchers.IO) { patchDevice(id, body) }
            fillForm(form, d, x)
            msg.value = "Device details saved."
        } catch (e: ApiException) {
            if (e.code == 401) onAuthLost() else err.value = e.message ?: "Save failed"
        } catch (e: Exception) {
            err.value = "Network error"
        } finally { busy.value = false }
    }
}

/**
 * Sends the delete on IO and calls onRemoved only after it succeeds. busy disables Save and Remove
 * for the duration and is cleared in finally whatever the outcome.
 */
private fun removeDevice(
    busy: MutableState<Boolean>, err: MutableState<String>,
    onAuthLost: () -> Unit, onRemoved: () -> Unit, id: Int,
    scope: CoroutineScope,
) {
    busy.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { Api.delete("/api/devices/$id") }
            onRemoved()
        } catch (e: ApiException) {
            if (e.code == 401) onAuthLost() else err.value = e.message ?: "Remove failed"
        } catch (e: Exception) {
            err.value = "Network error"
        } finally { busy.value = false }
    }
}

/**
 * The add request behind AddDeviceScreen's button. Success is reported through onAdded, a 401
 * through onAuthLost, and a backend asking for a type reveals the type chips.
 */
private fun AddDeviceScreenSubmit(
    valid: Boolean, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String>, n: String,
    onAdded: (Int) -> Unit, onAuthLost: () -> Unit, vendor: MutableState<String>, name: MutableState<String>,
    type: MutableState<String>, conn: MutableState<String>, showType: MutableState<Boolean>,
) {
    // The busy check blocks a second request while one is in flight.
    if (!valid || busy.value) return
    // Set synchronously before launching, so the button disables and a repeated call returns at
    // the check above.
    busy.value = true; err.value = ""
    scope.launch {
        try {
            // n is the normalised MAC and product_code is the selected vendor.
            val body = mutableMapOf("product_code" to vendor.value, "mac" to n)
            if (name.value.isNotBlank()) body["name"] = name.value.trim()
            // Leaving device_type out when "auto" is selected lets the backend detect the type.
            if (type.value != "auto") body["device_type"] = type.value
            // Internet mode sends neither connection_mode nor add_method.
            if (conn.value == "ble_relay") {
                body["connection_mode"] = "ble_relay"
                body["add_method"] = "manual"
            }
            val d = withContext(Dispatchers.IO) { postDevice(body) }
            // The new id is read with optInt, which yields 0 if the response has no id.
            onAdded(d.optInt("id"))
        } catch (e: ApiException) {
            if (e.code == 401) onAuthLost() else {
                err.value = e.message ?: "Failed"
                // Backend asks for a type — reveal the picker so the
                // user can choose one.
                if (err.value.contains("Choose Liquid or Flow", ignoreCase = true)) {
                    showType.value = true
                    if (type.value == "auto") type.value = "Liquid"
                }
            }
        } catch (e: Exception) { err.value = "Network error" } finally { busy.value = false }
    }
}

/** GET /api/devices/{id}. */
private fun loadDevice(id: Int): JSONObject = Api.get("/api/devices/$id")

/** The vendor list, wrapped into items. */
private fun loadVendors(): JSONObject = Api.get("/devices/vendors")
