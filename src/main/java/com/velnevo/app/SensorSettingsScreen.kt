/*
 * Shows and edits one device's settings as a scrollable form built from a JSON view sent by the
 * server. When the screen opens, the view is fetched off the main thread and `fill` flattens it
 * into a string map. Every field, chip and switch reads and writes that map directly, and the view
 * decides which sections, choices and range hints appear. Changing units rescales the length
 * fields in place. `save` turns the map back into typed JSON, sends it, and refills the form from
 * the reply, so the form always shows the server's last answer. A 401 from either call goes to
 * `onAuthLost` instead of showing an error.
 */
package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Metres per unit. `changeUnit` divides two entries to get its factor, and any unit not listed
 * here counts as 1.0.
 */
private val UNIT_M = mapOf("mm" to 0.001, "cm" to 0.01, "m" to 1.0, "in" to 0.0254, "ft" to 0.3048)
/**
 * Keys holding lengths in `display_unit`. `fill` keeps them as decimals and `changeUnit` rescales
 * them.
 */
private val LENGTH_KEYS = listOf("emptyDistance", "fullDistance", "length", "width")
/**
 * Keys `save` sends as JSON booleans. Only the exact string "true" becomes true; anything else
 * becomes false.
 */
private val BOOL_KEYS = setOf("high_alarm_enabled", "low_alarm_enabled", "spirit_level", "broadcast")

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SensorSettingsScreen(id: Int, name: String, onBack: () -> Unit, onEdit: () -> Unit, onAuthLost: () -> Unit) {
    // Scope for the save request, tied to this screen's time in composition.
    val scope = rememberCoroutineScope()
    // The last view from the server. It stays null until the first fetch succeeds, which keeps the
    // form hidden and makes `save` return at once.
    var view by remember { mutableStateOf<JSONObject?>(null) }
    // Every editable value as a string keyed by its settings name, plus keys starting with `ea_`
    // for email alerts. It is a state map, so edits recompose the fields.
    val form = remember { mutableStateMapOf<String, String>() }
    var msg by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // The map is cleared first, so keys the server no longer returns are dropped. JSON null
    // becomes "". Whole numbers outside the length keys lose their decimals, so a density of 3.0
    // shows as "3", while an `emptyDistance` of 2.0 stays "2.0".
    fun fill(v: JSONObject) {
        view = v; form.clear()
        val vals = v.optJSONObject("values") ?: JSONObject()
        for (k in vals.keys()) {
            // `email_alerts` is split into four `ea_` keys. `on_high` and `on_low` default to true
            // when absent, and recipients are joined with ", ".
            if (k == "email_alerts") {
                val ea = vals.optJSONObject(k) ?: JSONObject()
                form["ea_enabled"] = ea.optBoolean("enabled").toString()
                form["ea_high"] = ea.optBoolean("on_high", true).toString()
                form["ea_low"] = ea.optBoolean("on_low", true).toString()
                val arr = ea.optJSONArray("recipients")
                form["ea_recipients"] = if (arr == null) "" else (0 until arr.length()).joinToString(", ") { arr.getString(it) }
                continue
            }
            form[k] = when (val value = vals.get(k)) {
                JSONObject.NULL -> ""
                is Boolean -> value.toString()
                is Number -> { val d = value.toDouble(); if (d == Math.floor(d) && k !in LENGTH_KEYS) d.toLong()
                    .toString() else d.toString() }
                else -> value.toString()
            }
        }
    }

    // Keyed on `id`, so a different device triggers a new fetch. The blocking call runs on IO and
    // `fill` runs back on this effect's context. Cancellation is rethrown so leaving the screen
    // ends the effect instead of showing "Network error".
    LaunchedEffect(id) {
        try { fill(withContext(Dispatchers.IO) { fetchSensor(id) }) }
        catch (e: ApiException) { if (e.code == 401) onAuthLost() else err = e.message ?: "Failed" }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { err = "Network error" }
    }

    // For example, going from "m" to "cm" gives 1.0 / 0.01 = 100, so 1.25 becomes 125.0; results
    // are rounded to four decimals. Blank or non-numeric fields and the -1 marker are skipped. The
    // unit key is written last so the factor uses the old unit.
    fun changeUnit(nu: String) {
        val old = UNIT_M[form["display_unit"] ?: "m"] ?: 1.0
        val f = old / (UNIT_M[nu] ?: 1.0)
        for (k in LENGTH_KEYS) {
            val cur = form[k]?.toDoubleOrNull() ?: continue
            if (cur == -1.0) continue
            form[k] = (Math.round(cur * f * 10000) / 10000.0).toString()
        }
        form["display_unit"] = nu
    }

    fun save() {
        // Requires a loaded view, because the shape lookup below reads its options.
        val v = view ?: return
        busy = true; msg = ""; err = ""
        val body = JSONObject()
        // Keys starting with `ea_` are rebuilt below. Blank values go as null. Text that parses as
        // a number goes as a double, except for the text keys listed, so a name of "12" stays a
        // string.
        for ((k, s) in form) {
            if (k.startsWith("ea_")) continue
            if (k in BOOL_KEYS) { body.put(k, s == "true"); continue }
            if (s.isBlank()) { body.put(k, JSONObject.NULL); continue }
            body.put(k, if (s.toDoubleOrNull() != null &&
                k !in setOf("name", "address", "tank_preset", "tank_region"))
                s.toDouble() else s)
        }
        // `on_high` and `on_low` stay true unless explicitly "false". Recipients split on commas,
        // semicolons or whitespace with blanks dropped, so "a@x, b@y;" gives two entries.
        body.put("email_alerts", JSONObject()
            .put("enabled", form["ea_enabled"] == "true")
            .put("on_high", form["ea_high"] != "false")
            .put("on_low", form["ea_low"] != "false")
            .put("recipients", JSONArray((form["ea_recipients"] ?: "")
                .split(Regex("[,;\\s]+")).filter { it.isNotBlank() })))
        // A shape without a width dimension sends width = -1.
        shapeOf(v, form["shapeType"])?.let { if (!it.dims.contains("width")) body.put("width", -1) }
        // The reply replaces the whole form, so edits made while the request runs are overwritten.
        // `busy` is cleared in `finally` after success or failure, which re-enables Save.
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { sendSensor(id, body) }
                fill(r)
                // The message comes from the reply's `save.sensor` part. If it is absent, nothing
                // reached the sensor. If `ok` is true, it lists the sent keys with quotes stripped
                // from the array text. Otherwise it shows the error. The fixed note follows in
                // every case.
                val sv = r.optJSONObject("save")?.optJSONObject("sensor")
                msg = when {
                    sv == null -> "No sensor parameter changed, nothing sent to the sensor. "
                    sv.optBoolean("ok") ->
                        "Sent to the sensor: ${sv.optJSONArray("sent")?.join(", ")?.replace("\"", "")}. "
                    else -> "Sensor update failed: ${sv.optString("error")}. "
                } + "Other settings saved in VelneVo (device sync pending vendor access)."
            } catch (e: ApiException) {
                if (e.code == 401) onAuthLost() else err = e.message ?: "Save failed"
            } catch (e: Exception) { err = "Network error" }
            finally { busy = false }
        }
    }

    Scaffold(containerColor = navy, topBar = {
        TopAppBar(title = { Text(name) },
            navigationIcon = { TextButton(onClick = onBack) { Text("<") } },
            actions = { TextButton(onClick = onEdit) { Text("Edit") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = navy))
    }) { pad ->
        val v = view
        // The first padding applies the scaffold's insets and the second adds margins.
        // `imePadding` keeps fields above the keyboard.
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
            .padding(16.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Until the view loads, only the fetch error or a spinner is drawn.
            if (v == null) {
                if (err.isNotBlank()) Text(err, color = fail) else CircularProgressIndicator()
                return@Column
            }
            val o = v.optJSONObject("options") ?: JSONObject()
            // Section names the server enables. Each `Section` below renders only when its name is
            // listed here.
            val secs = v.optJSONArray("sections")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            // Falls back to "m" when unset or blank, the same default `changeUnit` assumes.
            val u = form["display_unit"]?.ifBlank { "m" } ?: "m"
            val lim = o.optJSONObject("limits") ?: JSONObject()
            val bleMode = v.optString("connection_mode") == "ble_relay"

            Text(if (bleMode)
                "Bluetooth (phone relay) sensor: these settings are used by VelneVo to calculate level, volume and alarms. Nothing is sent to EPT."
                else "SENSOR = sent to the sensor through the official EPT API.  VELNEVO = saved in VelneVo; device sync pending vendor access.",
                color = muted, fontSize = 12.sp)
            // Shown only when `online` is present, not null and false. An absent or null flag
            // shows nothing.
            if (v.has("online") && !v.isNull("online") && !v.optBoolean("online"))
                Text("The sensor is offline. EPT keeps sensor settings and the sensor picks them up when it next reports.", color = warn, fontSize = 13.sp)

            // These local composables share `form`, `bleMode` and `lim` from this scope. Each
            // writes straight into `form`, where edits wait until `save` reads them.
            @Composable fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
                Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(title, fontWeight = FontWeight.Bold, color = Color.White)
                        content()
                    }
                }
            }
            @Composable fun Tag(sensor: Boolean) {
                Text(
                    if (bleMode) "USED BY VELNEVO" else if (sensor) "SENSOR" else "VELNEVO",
                    fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    color = when {
                        // In BLE relay mode every tag is cyan, matching the "USED BY VELNEVO"
                        // label.
                        sensor -> cyan; bleMode -> cyan; else -> muted
                    })
            }
            // `decimal` picks the keyboard type, and `unit` is appended to the label, as in
            // "Length (cm)". The typed text is not filtered; `save` decides whether it is a
            // number.
            @Composable fun Field(k: String, label: String, hint: String, sensor: Boolean, decimal: Boolean = true, unit: String? = null) =
                OutlinedTextField(form[k] ?: "", { form[k] = it }, Modifier.fillMaxWidth(),
                    label = { Text(label + (unit?.let { " ($it)" } ?: "")) },
                    supportingText = { Row {
                        Tag(sensor); Text("  $hint", fontSize = 11.sp) } },
                    keyboardOptions = KeyboardOptions(keyboardType =
                        if (decimal) KeyboardType.Decimal else KeyboardType.Number),
                    singleLine = true)
            // Free text is cut to 64 characters on every edit.
            @Composable fun TextEntry(k: String, label: String) =
                OutlinedTextField(form[k] ?: "", { form[k] = it.take(64) }, Modifier.fillMaxWidth(),
                    label = { Text(label) }, supportingText = { Tag(false) }, singleLine = true)
            // A chip is selected when the stored string equals its value. When `onPick` is given
            // it replaces the plain store, which the Units row uses so lengths get rescaled.
            @Composable fun Choice(k: String, label: String, sensor: Boolean, opts: List<Pair<String, String>>,
                                   onPick: ((String) -> Unit)? = null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = muted, fontSize = 12.sp); Spacer(Modifier.width(6.dp)); Tag(sensor)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((value, l) in opts) {
                        FilterChip(selected = form[k] == value, onClick = { if (onPick != null) onPick(value) else form[k] = value },
                            label = { Text(l) })
                    }
                }
            }
            // Stores "true" or "false", the strings that `fill` and `save` use for `BOOL_KEYS`.
            @Composable fun ToggleRow(k: String, label: String) = Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(form[k] == "true", { form[k] = it.toString() })
                Spacer(Modifier.width(10.dp))
                Text(label, Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
                Tag(false)
            }
            // Builds a hint from a two-element array in `limits`, so [0, 5] gives "0–5". A missing
            // key gives an empty hint.
            fun rng(k: String): String { val r = lim.optJSONArray(k); return if (r == null) "" else "${r.opt(0)}–${r.opt(1)}" }
            // Choice options from a JSON array: objects give (valueKey, name), plain values are used for both.
            fun opts(o: JSONObject, key: String, valueKey: String = "value"): List<Pair<String, String>> {
                val a = o.optJSONArray(key) ?: return emptyList()
                return (0 until a.length()).map {
                    val x = a.get(it)
                    // The value is the string form of `opt`, so a numeric `shapeType` of 2 is
                    // stored as "2".
                    if (x is JSONObject) x.opt(valueKey).toString() to x.optString("name")
                    else x.toString() to x.toString()
                }
            }

            Section("General") {
                TextEntry("name", "Name")
                TextEntry("address", "Address")
            }
            if ("tank" in secs) Section("Tank shape & size") {
                // Shapes use `shapeType` as their value key, so the stored choice has the string
                // form that `shapeOf` compares against.
                Choice("shapeType", "Shape", false, opts(o, "shapes", "shapeType"))
                Choice("display_unit", "Units", false, UNIT_M.keys.map { it to it }) { changeUnit(it) }
                Field("length", "Length", "tank length", false, true, u)
                Field("width", "Width", "tank width", false, true, u)
                Field("emptyDistance", "Empty distance", "sensor to the bottom", false, true, u)
                Field("fullDistance", "Full distance", "sensor to the full level", false, true, u)
            }
            // The title changes when an "lpg" section is also listed; the toggles stay the same.
            if ("alarms" in secs) Section(if ("lpg" in secs) "Alarms (LPG tank)" else "Alarms") {
                ToggleRow("high_alarm_enabled", "High alarm")
                ToggleRow("low_alarm_enabled", "Low alarm")
            }
            if ("liquid" in secs) Section("Liquid sensor") { Field("liquid_density", "Density", "liquid density", false) }
            // The range hint keys differ from the field keys for level and flow, for example
            // `level_range` reads the limit "level".
            if ("tlc4g" in secs) Section("TLC2509-4G") { Field("tlc_range", "Range", rng("tlc_range"), false) }
            if ("level" in secs) Section("Level monitor") { Field("level_range", "Level", rng("level"), false) }
            if ("flow" in secs) Section("Flow sensor") { Field("flow_range", "Flow", rng("flow"), false) }
            if ("additional" in secs) Section("Additional") {
                ToggleRow("broadcast", "Broadcast")
                ToggleRow("spirit_level", "Spirit level")
            }

            if (msg.isNotBlank()) Text(msg, color = ok, fontSize = 13.sp)
            if (err.isNotBlank()) Text(err, color = fail, fontSize = 13.sp)
            // Disabled while a save is running, so a second tap cannot send the body twice.
            Button(onClick = { save() }, enabled = !busy, modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp)) { Text("Save") }
            // The footer appears only when the view has a `last_control` object.
            v.optJSONObject("last_control")?.let { lc ->
                Text("Last sensor update: ${if (lc.optBoolean("ok")) "OK" else "failed"} · ${ago(lc.str("at"))}${lc.str("error")?.let { " · $it" } ?: ""}",
                    color = muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Compares each shape's `shapeType`, read as an int and turned into a string, with `st`. `optInt`
 * gives 0 when the key is missing, so such a shape matches "0". A shape without `dims` yields an
 * empty list. A null `st`, no shapes, or no match returns null.
 */
fun shapeOf(v: JSONObject, st: String?): ShapeDims? {
    val a = v.optJSONObject("options")?.optJSONArray("shapes") ?: return null
    for (i in 0 until a.length()) {
        val s = a.getJSONObject(i)
        if (s.optInt("shapeType").toString() == st) {
            val d = s.optJSONArray("dims")
            return ShapeDims(if (d == null) emptyList() else (0 until d.length()).map { d.getString(it) })
        }
    }
    return null
}

/** The dimension names of one tank shape. */
data class ShapeDims(val dims: List<String>)

/** GET /api/devices/{id}/settings: values, options, sections and the sensor's state. Blocking. */
private fun fetchSensor(id: Int): JSONObject = Api.get("/api/devices/$id/settings")

/** Saves the settings; the answer is the new view, with what was sent to the sensor. Blocking. */
private fun sendSensor(id: Int, body: JSONObject): JSONObject = Api.put("/api/devices/$id/settings", body)
