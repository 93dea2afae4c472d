package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Form for registering a sensor by vendor, MAC ID, optional name, type and connection mode.
 * Success is reported through onAdded, and a 401 through onAuthLost.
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
    LaunchedEffect(Unit) {
        try {
            // Runs once per screen entry. A 401 hands control to onAuthLost and sets no error
            // text, while any other failure leaves the vendor list empty.
            vendors.value = itemsList(withContext(Dispatchers.IO) { Api.get("/devices/vendors") })
            // Preselects the first vendor. With an empty list the vendor stays blank, which keeps
            // the Add button disabled.
            vendor.value = vendors.value.firstOrNull()?.optString("product_code") ?: ""
        } catch (e: ApiException) {
            if (e.code == 401) onAuthLost() else err.value = e.message ?: "Failed"
        } catch (e: Exception) { err.value = "Network error" }
    }

    // Normalised MAC ID, checked on every keystroke.
    val n = normMac(mac.value)
    val valid = macOk(n)
    // Null when no vendor matches the selection, which makes the types fall back to Liquid and
    // Flow.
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
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        ) {
            androidx.compose.material3.Button(
                onClick = { /* Manual — the vendor chip selected below */ },
                modifier = Modifier.weight(1f).height(46.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            ) { Text("Manual") }
            androidx.compose.material3.OutlinedButton(
                onClick = onScan,
                modifier = Modifier.weight(1f).height(46.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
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
                // The label falls back to the product code when the vendor has no name.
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
            // Picking Bluetooth resets the type to auto, and picking a fixed type below switches
            // back to Internet, so a fixed type is never left selected together with ble_relay.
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
        // Only non-blank invalid input is flagged as an error, so an empty field is not shown in
        // red.
        OutlinedTextField(
            value = mac.value, onValueChange = { mac.value = it }, label = { Text("MAC ID") },
            placeholder = { Text("12-digit MAC printed on the sensor") },
            supportingText = {
                val ok = valid
                val msg = if (ok) {
                    // Shows the normalised ID when it is exactly 12 uppercase hex characters, and
                    // otherwise shows the trimmed text as typed.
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
        // Input is cut at 128 characters, so a longer paste is truncated silently.
        OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(128) }, label = { Text("Name (optional)") },
            placeholder = { Text("Defaults to the MAC ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())

        // The current type stays visible while the override chips are collapsed.
        TextButton(onClick = { showType.value = !showType.value }) {
            Text("Sensor type: ${type.value}")
        }
        if (showType.value) {
            // Auto always comes first, followed by the vendor's types. Choosing any type other
            // than auto forces the cloud connection.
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
        // The busy flag disables the button, so a second tap cannot start another request while
        // one is running.
        Button(
            onClick = { AddDeviceScreenSubmit(valid, scope, busy, err, n, onAdded, onAuthLost, vendor, name, type, conn, showType) },
            modifier = Modifier.fillMaxWidth().height(50.dp), enabled = enabled,
            shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        ) { Text(if (busy.value) "Adding…" else "Add device") }
    }
    }
}
