/*
 * Renders the body of a sensor card from a device JSON object and an optional readings object. A
 * header row shows the device's display MAC and two badges built from the readings. The flow flag
 * then picks the layout: a tank gauge with volume text, or a flow reading with its rate. A waiting
 * message appears when readings are null or lack has_values. A red-tinted alert banner comes last,
 * shown only for a positive alertType.
 */
package com.velnevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.SensorDetailCardContent(flow: Boolean, values: JSONObject?, device: JSONObject) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(device.optString("mac_display"), modifier = Modifier.weight(1f), color = muted, fontSize = 12.sp)
            SourceBadge(values)
            Spacer(Modifier.width(6.dp))
            StatusChip(values)
        }
        // The gauge is drawn for every non-flow sensor, even with no readings; in that case all
        // three limits passed to it are null.
        if (!flow) TankGauge(values?.let { num(it, "ratio") }, values?.let { num(it, "upperLimit") }, values?.let { num(it, "lowerLimit") }, 150.dp, 210.dp)
        // This is false when values is null, so the non-null assertions on the next branches
        // cannot throw.
        val has = values?.optBoolean("has_values") == true
        if (has && !flow) {
            // Any volumeUnit other than "gal", including a missing one, shows "L".
            val unit = if (values!!.optString("volumeUnit") == "gal") "gal" else "L"
            // A dash is shown whenever the call returns null.
            Text("${f(num(values, "capacity"), 0) ?: "—"} $unit", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("of ${f(num(values, "totalCapacity"), 0) ?: "—"} $unit total", color = muted, fontSize = 13.sp)
        } else if (has && flow) {
            Text("${f(num(values!!, "flow"), 2) ?: "—"} ${values.optString("flowUnit")}", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
            Text("Rate ${f(num(values, "rate"), 2) ?: "—"} ${values.optString("rateUnit")}", color = muted)
        } else Text(waitingText(values), color = muted, fontSize = 14.sp)
        // Null readings or a missing alertType give 0, which hides the banner.
        val alert = values?.optInt("alertType", 0) ?: 0
        if (alert > 0) {
            // The background uses fail at 16% alpha, so the same colour at full strength stays
            // readable as the text.
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(fail.copy(alpha = 0.16f))
                    .padding(12.dp)
            ) {
                Text("⚠ ${alertText(alert)}", color = fail, fontWeight = FontWeight.Bold)
            }
        }
    }
}
