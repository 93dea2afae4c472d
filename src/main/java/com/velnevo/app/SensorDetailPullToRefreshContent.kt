/*
 * Renders the scrollable body of a sensor detail page, picking between a flow-counter layout and a
 * tank-level layout based on the flow flag. The constructor holds the device and live JSON
 * objects, and the Content composable reads them on each composition. A shared error state shows a
 * message at the top. While the device object is null, only a spinner appears. Once it is present,
 * the page shows a summary card, a grid of metric tiles, a freshness note for either Bluetooth or
 * cloud data, the Bluetooth cards and the action buttons.
 */
package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Every input arrives through the constructor, so new data means building a new instance; only
 * errState is observed for changes.
 */
internal class SensorDetailPullToRefreshContent(
    private val dev: JSONObject?,
    private val flow: Boolean,
    private val live: JSONObject?,
    private val every: Int,
    private val onAuthLost: () -> Unit,
    private val onSettings: (String) -> Unit,
    private val onEdit: () -> Unit,
    private val errState: MutableState<String>
) {
    @Composable
    fun BoxScope.Content() {
        // Own scroll + padding so the long sensor page stays reachable.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Reading errState.value during composition subscribes to it, so any code that writes
            // the error triggers a recomposition that shows or hides this line.
            if (errState.value.isNotBlank()) Text(errState.value, color = fail, fontSize = 13.sp)
            // A null device means the data is still loading, so only the spinner shows; any live
            // values are ignored until the device arrives.
            if (dev == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) { CircularProgressIndicator() }
            } else {
                Card(shape = RoundedCornerShape(26.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
                    SensorDetailCardContent(flow = flow, values = live, device = dev)
                }

                data class MTile(val label: String, val value: String?, val unit: String = "")
                // The flow layout has four tiles and the tank layout has six; when live is null,
                // every tile value passed in is null.
                val tiles = if (flow) listOf(
                    MTile("Pulse count",    f(live?.let { num(it, "count") }, 0)),
                    MTile("Total count",    f(live?.let { num(it, "totalCount") }, 0)),
                    MTile("Counting", live?.let { run {
                        // The pause key is read as a boolean first and as a number if that fails:
                        // true or a value above 0.0 gives "Counting". If neither reading works,
                        // the tile gets a null value.
                        val p = bool(it, "pause")
                        if (p != null) { if (p) "Counting" else "Stopped" }
                        else { num(it, "pause")?.let { pv -> if (pv > 0.0) "Counting" else "Stopped" } }
                    } }),
                    MTile("Last heartbeat", live?.let { str(it, "heartbeatTime") })
                ) else listOf(
                    MTile("Level",             f(live?.let { num(it, "ratio") }, 1),     "%"),
                    MTile("Alarm",             alertText(live?.let { if (it.isNull("alertType")) null else it.optInt("alertType") }), ""),
                    MTile("Liquid depth",      f(live?.let { num(it, "depth") }, 2),     live?.let { str(it, "distanceUnit") } ?: "m"),
                    MTile("Sensor distance",   f(live?.let { num(it, "distance") }, 2),  live?.let { str(it, "distanceUnit") } ?: "m"),
                    MTile("Temperature",       f(live?.let { num(it, "temperature") }, 1), "°C"),
                    MTile("Last heartbeat",    live?.let { str(it, "heartbeatTime") })
                )
                // Tiles are grouped in pairs, one pair per row, each weighted 1f. The four flow
                // tiles therefore make two rows and the six tank tiles make three.
                tiles.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { t ->
                            MetricTile(t.label, t.value, t.unit, Modifier.weight(1f))
                        }
                        // For an odd tile count, this spacer keeps the last tile at half width
                        // instead of stretching it across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }

                // optString returns an empty string for a missing key, and a null live gives a
                // null result. Either way the comparison is false, so the cloud branch runs.
                val bleDev = live?.optString("source") == "ble"
                if (bleDev) {
                    val heardAt = live?.let { str(it, "last_heard_at") }
                    Text(
                        if (heardAt == null) "Not heard via phone yet"
                        else "Last heard via phone " + ago(heardAt) + " \u00B7 level, volume and alarms calculated by VelneVo from your Sensor settings",
                        color = muted, fontSize = 11.sp
                    )
                    // A missing stale key counts as stale, so the warning shows unless live
                    // explicitly says stale is false.
                    if (live == null || live.optBoolean("stale", true)) Text(
                        "No recent Bluetooth data. Keep this screen open near the sensor, or turn on \u201CBluetooth relay in background\u201D in Account & security.",
                        color = warn, fontSize = 12.sp
                    )
                    if (live?.optBoolean("needs_settings") == true) Text(
                        "Set the depth (empty distance) and full distance in Sensor settings to see the level.",
                        color = warn, fontSize = 12.sp
                    )
                } else {
                    // Integer division rounds down: every=5400 gives "1 h", every=90 gives "1 min"
                    // and every=45 gives "45 s".
                    val pretty = if (every >= 3600) "${every/3600} h" else if (every >= 60) "${every/60} min" else "$every s"
                    Text(
                        "Auto-refresh every $pretty \u00B7 last checked ${ago(live?.let { str(it, "fetched_at") })} \u00B7 live data from the EPT Sensor cloud via VelneVo",
                        color = muted, fontSize = 11.sp
                    )
                }

                BleValuesCard(dev)

                // Bluetooth relay manager, only for sensors with a valid MAC.
                if (macOk(dev.optString("mac"))) {
                    BleRelayCard(dev, onAuthLost)
                }

                // The click lambda is remembered against onSettings and dev, so it is rebuilt only
                // when either one changes. A device with no name passes an empty string.
                OutlinedButton(onClick = remember(onSettings, dev) { { onSettings(dev.optString("name")) } }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp)) { Text("Sensor settings  (coming soon)", color = muted, fontWeight = FontWeight.SemiBold) }
                OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp)) { Text("Edit name / location / notes  (coming soon)", color = muted, fontWeight = FontWeight.SemiBold) }

                val loc = str(dev, "location")
                val note = str(dev, "notes")
                // Location gets a pin prefix and is joined to the notes with a middle dot. For
                // example, "Barn" and "Check valve" give "📍 Barn · Check valve", and either part
                // is left out when null.
                if (loc != null || note != null) Text(listOfNotNull(loc?.let { "📍 $it" }, note).joinToString(" \u00B7 "), color = muted, fontSize = 12.sp)
            }
        }
    }
}
