package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun AddDeviceScreen(onAdded: (Int) -> Unit, onBack: () -> Unit, onAuthLost: () -> Unit) {
    DetailScaffold("Add Device", Icons.Default.Add, onBack) {
        var vendor by remember { mutableStateOf<String?>(null) }   // product_code — required
        var name by remember { mutableStateOf("") }                // optional
        var type by remember { mutableStateOf("auto") }            // auto | Liquid | Flow
        var mac by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        var err by remember { mutableStateOf("") }
        // List of CONNECTOR vendor entries from the catalog.
        var vendors by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
        var showType by remember { mutableStateOf(false) }   // reveal the type picker after backend asks
        var expanded by remember { mutableStateOf(false) }
        // Connection: normal = device joins the gateway's WiFi.
        // BLE-relay = device stays on BLE, gateway relays.
        var conn by remember { mutableStateOf("normal") }
        val scope = rememberCoroutineScope()

        // Fetch the CONNECTOR-vendor list from the catalog when this screen opens.
        LaunchedEffect(Unit) {
            try {
                // optString returns "" for a missing group, so entries without one are dropped. On
                // a failed fetch the list stays empty, and the menu shows a placeholder item.
                vendors = getDeviceCatalog().filter { it.optString("group") == "CONNECTOR" }
            } catch (e: Exception) {
                // Leave the list empty.
            }
        }

        // The trimmed MAC is what gets validated and sent, so surrounding spaces never reach the
        // backend.
        val n = mac.trim()
        val valid = vendor != null && n.isNotEmpty()

        fun submit() {
            // The busy check blocks a second request while one is in flight, and the valid check
            // makes the vendor!! below safe.
            if (!valid || busy) return
            busy = true; err = ""
            scope.launch {
                try {
                    // High-level CONNECTOR add — optional name.
                    val body = mutableMapOf("product_code" to vendor!!, "mac" to n)
                    if (name.isNotBlank()) body["name"] = name.trim()
                    // "auto" leaves device_type out, so the backend picks the type itself.
                    if (type != "auto") body["device_type"] = type
                    // Normal mode sends neither connection_mode nor add_method.
                    if (conn == "ble_relay") {
                        // Manual add, relayed over BLE via the gateway.
                        body["connection_mode"] = "ble_relay"
                        body["add_method"] = "manual"
                    }
                    val d = withContext(Dispatchers.IO) { addDevice(body) }
                    // optInt returns 0 if the response has no id.
                    onAdded(d.optInt("id"))
                } catch (e: ApiException) {
                    // A 401 goes to onAuthLost without setting err, so no message shows on this
                    // screen.
                    if (e.code == 401) onAuthLost() else {
                        err = e.message ?: "Failed"
                        // Backend asks for a type — reveal the picker so the
                        // user can choose one.
                        if (err.contains("Choose Liquid or Flow", ignoreCase = true)) {
                            showType = true
                            if (type == "auto") type = "Liquid"
                        }
                    }
                } catch (e: Exception) { err = "Network error" } finally { busy = false }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Add a new Fabrikam connector. Pick a vendor, then link the device " +
                    "to your gateway using the Wi-Fi tab — the three steps below take you " +
                    "from an unknown device to a named, ready entry in your list.",
                fontSize = 12.sp, color = TextDim)
            SectionLabel("1. Vendor")
            Box {
                OutlinedTextField(
                    if (vendor == null) "" else vendorDisplay(vendors, vendor),
                    {}, label = { Text("Vendor") }, singleLine = true,
                    readOnly = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = nxOutlinedFieldColors(),
                    trailingIcon = {
                        IconButton(onClick = { expanded = !expanded }) {
                            Icon(Icons.Default.KeyboardArrowDown, "Select vendor",
                                tint = TextDim, modifier = Modifier.size(20.dp))
                        }
                    })
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    if (vendors.isEmpty()) {
                        // Catalog still loading or fetch failed.
                        DropdownMenuItem(
                            text = { Text(if (busy) "Loading vendors…" else "No vendors available",
                                fontSize = 13.sp, color = TextDim) },
                            onClick = {})
                    } else {
                        vendors.forEach { v ->
                            val pc = v.optString("product_code")
                            DropdownMenuItem(
                                text = { Text(vendorDisplay(vendors, pc)) },
                                onClick = { vendor = pc; expanded = false })
                        }
                    }
                }
            }
            SectionLabel("2. Identity  (optional)")
            OutlinedTextField(name, { name = it },
                label = { Text("Device name") },
                placeholder = { Text("Leave empty to auto-name from the vendor") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                colors = nxOutlinedFieldColors())
            // This stays hidden until the backend asks for a type. After that it stays visible for
            // the rest of this screen's life.
            if (showType) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Type:", fontSize = 12.sp, color = TextDim)
                    listOf("Liquid", "Flow").forEach { t ->
                        FilterChip(type == t, onClick = { type = t }, label = { Text(t) })
                    }
                }
            }
            SectionLabel("3. Wi-Fi")
            OutlinedTextField(mac, { mac = it }, label = { Text("MAC address") },
                placeholder = { Text("XX:XX:XX:XX:XX:XX") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), colors = nxOutlinedFieldColors())
            // NORMAL vs BLE-relay — how this Wi-Fi-capable device connects.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Connection:", fontSize = 12.sp, color = TextDim)
                FilterChip(conn == "normal", onClick = { conn = "normal" },
                    label = { Text("Normal") })
                FilterChip(conn == "ble_relay", onClick = { conn = "ble_relay" },
                    label = { Text("BLE relay") })
            }
            Text(if (conn == "normal")
                "Device joins the gateway's Wi-Fi (skip the Configure step)."
                else "Device stays on Bluetooth; the gateway relays it (skip the Configure step).",
                fontSize = 11.sp, color = TextDim)
            if (err.isNotEmpty()) Text(err, color = NxDanger, fontSize = 12.sp)
            // This matches valid, because isNotBlank on the raw text equals isNotEmpty on the
            // trimmed text.
            FilledTonalButton(onClick = ::submit,
                enabled = vendor != null && mac.isNotBlank() && !busy,
                modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp))
                Text(if (busy) "  Adding…" else "  Add Device")
            }
        }
    }
}
