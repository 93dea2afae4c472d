/*
 * Supplies the app's dark navy Compose theme, null-tolerant JSONObject readers and text
 * formatters, and small widgets that render one sensor-reading object. The readers turn missing,
 * JSON-null, blank or NaN fields into Kotlin null, so the widgets can show a dash, "No data" or a
 * waiting message instead. waitingText and StatusChip both branch on the same "status", "online"
 * and "source" fields. TankGauge draws a percentage fill with an animated wave and dashed limit
 * lines. NxTheme applies the palette to any content.
 */
package com.velnevo.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.OffsetDateTime
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

/**
 * Palette used both by the color scheme below and directly by the widgets' draw and text calls.
 */
val Navy = Color(0xFF0B1F33); val NavyCard = Color(0xFF12304B); val NavyHigh = Color(0xFF1A3D5E)
val Blue = Color(0xFF1769AA); val Cyan = Color(0xFF20B8D5); val Muted = Color(0xFF9FB4C8)
val Ok = Color(0xFF4ADE80); val Warn = Color(0xFFFBBF24); val Fail = Color(0xFFFF8A80)
/**
 * Roles not set here keep the darkColorScheme defaults.
 */
val NxColors = darkColorScheme(primary = Cyan, onPrimary = Navy, primaryContainer = Blue, onPrimaryContainer = Color.White,
  secondary = Blue, background = Navy, surface = NavyCard,
  onSurface = Color.White, surfaceVariant = NavyHigh, onSurfaceVariant = Muted, error = Fail)
/**
 * optDouble yields NaN for a value that is not a number, which becomes null, so "abc" and a
 * missing key both read as null.
 */
fun JSONObject.num(k: String): Double? = if (has(k) && !isNull(k)) optDouble(k).takeUnless { it.isNaN() } else null
fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) optString(k).takeIf { it.isNotBlank() } else null
/**
 * Unlike num and str, a present value that is not a boolean gives false rather than null, because
 * optBoolean falls back to false.
 */
fun JSONObject.bool(k: String): Boolean? = if (has(k) && !isNull(k)) optBoolean(k) else null
/**
 * Null passes through as null; the format groups thousands in the default locale, so f(1234.56)
 * gives "1,234.6" and f(1234.56, 0) gives "1,235".
 */
fun f(v: Double?, d: Int = 1) = v?.let { if (d == 0) "%,.0f".format(it) else "%,.${d}f".format(it) }
/**
 * Expects an ISO-8601 time with an offset; a future time is clamped to "0s ago", and a blank or
 * unparseable value shows "—"; units truncate, so 5400 s reads "1 h ago".
 */
fun ago(iso: String?): String { if (iso.isNullOrBlank()) return "—"; return try {
  val s = Duration.between(OffsetDateTime.parse(iso), OffsetDateTime.now()).seconds.coerceAtLeast(0)
  when { s < 60 -> "${s}s ago"; s < 3600 -> "${s / 60} min ago"; s < 86400 -> "${s / 3600} h ago"; else -> "${s / 86400} d ago" }
} catch (_: Exception) { "—" } }
/**
 * Codes 0 to 2 get fixed texts, any other code shows its number, and null stays null.
 */
fun alertText(a: Int?) = a?.let { when (it) { 0 -> "No alarm"; 1 -> "Low level alarm"; 2 -> "High level alarm"; else -> "Alarm code $it" } }

fun waitingText(l: JSONObject?): String {
  // The Bluetooth source is checked first, so its "never" status gets the Bluetooth hint instead
  // of the cloud "Not fetched yet" text.
  if (l?.optString("source") == "ble") return if (l.optString("status") == "never")
    "Waiting for the first Bluetooth reading. Turn on Bluetooth relay below and stay near the sensor."
  else "No recent Bluetooth data from a phone"
  // The elvis return fires only when l is null, since optString returns "" for a missing key; ""
  // falls through to the else branch.
  return when (val status = l?.optString("status") ?: return "Waiting for reading") {
    "not_registered" -> "Not on the EPT Sensor account yet. Your administrator can register it."
    "error" -> "Could not reach the sensor cloud. Pull down to retry."
    "never" -> "Not fetched yet. Pull down to refresh."
    else -> if (l?.bool("online") == false) "Sensor offline · no measurement reported yet" else "Waiting for the first measurement"
  }
}

@Composable fun StatusChip(l: JSONObject?) {
  val online = l?.bool("online") == true; val st = l?.optString("status") ?: ""
  // Order sets priority: online wins over any status, so an online sensor never shows
  // "Unreachable".
  val (label, color) = when {
    online -> "Online" to Ok
    st == "not_registered" -> "Not registered" to Fail
    st == "error" -> "Unreachable" to Fail
    st == "never" -> "Not fetched" to Muted
    else -> "Offline" to Muted
  }
  // RoundedCornerShape(50) is a percentage, which makes the chip a pill.
  Row(modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.16f))
      .padding(horizontal = 10.dp, vertical = 5.dp),
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
    Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
  }
}

/**
 * ratio, upper and lower are all percentages on a 0 to 100 scale; a null ratio draws a hatched
 * empty tank.
 */
@Composable fun TankGauge(ratio: Double?, upper: Double?, lower: Double?, width: Dp, height: Dp, showLabel: Boolean = true) {
  // Clamped fraction for drawing; 135 becomes 1.0, and null becomes 0 so the level animates down
  // to empty.
  val target = ((ratio ?: 0.0) / 100.0).coerceIn(0.0, 1.0).toFloat()
  val level by animateFloatAsState(target, tween(900), label = "level")
  // Phase sweeps 0 to 2π every 2.6 s and restarts, shifting the wave sideways.
  val phase by rememberInfiniteTransition(label = "wave").animateFloat(0f, (2 * PI).toFloat(),
    infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart), label = "phase")
  val pct = ratio ?: 0.0
  // lower is tested before upper, so if both limits are crossed at once the fill is Warn.
  val fill = when {
    ratio == null -> Color.Transparent
    lower != null && pct <= lower -> Warn
    upper != null && pct >= upper -> Color(0xFF60A5FA)
    else -> Cyan
  }
  Box(modifier = Modifier.size(width, height), contentAlignment = Alignment.Center) {
    Canvas(modifier = Modifier.size(width, height)) {
      // With a 100 px wide canvas the corners are 22 px and the border 4 px.
      val r = CornerRadius(size.width * 0.22f); val stroke = size.width * 0.04f
      // Inset by the stroke width so that clipped content stays inside the border.
      val inner = Path().apply { addRoundRect(RoundRect(stroke, stroke, size.width - stroke, size.height - stroke, r)) }
      drawRoundRect(brush = Brush.horizontalGradient(listOf(Color(0xFF1B3A57), Color(0xFF244B70), Color(0xFF1B3A57))), cornerRadius = r)
      clipPath(inner) {
        if (ratio != null) {
          // At level 0.6 and height 200 px the surface sits at y 80 and the wave swings ±3.6 px.
          val top = size.height * (1 - level); val amp = size.height * 0.018f
          val wave = Path().apply {
            moveTo(0f, top); var x = 0f
            // Two full sine periods span the width, sampled every 4 px; the closing lineTo calls
            // reach the right edge even when the last sample falls short.
            while (x <= size.width) { lineTo(x, top + sin((x / size.width) * 4 * PI.toFloat() + phase) * amp); x += 4f }
            lineTo(size.width, size.height); lineTo(0f, size.height); close()
          }
          drawPath(wave, Brush.verticalGradient(listOf(fill, Blue), startY = top, endY = size.height))
          drawRect(Color(0x18FFFFFF), Offset(size.width * 0.12f, 0f), Size(size.width * 0.08f, size.height))
        } else {
          // Starting one height left of 0 makes the 45° hatch lines, 22 px apart, also cover the
          // bottom-left corner.
          var x = -size.height
          while (x < size.width) { drawLine(Color(0x22FFFFFF), Offset(x, size.height), Offset(x + size.height, 0f), 6f); x += 22f }
        }
        listOfNotNull(upper, lower).forEach { lim ->
          val y = size.height * (1 - (lim / 100.0).toFloat().coerceIn(0f, 1f))
          drawLine(Color(0xAAFFFFFF), Offset(0f, y), Offset(size.width, y), 3f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)))
        }
      }
      // The border is drawn last so it covers the edges of the clipped fill.
      drawRoundRect(color = Color(0xFFDCE7F2), cornerRadius = r, style = Stroke(width = stroke))
    }
    if (showLabel) Column(horizontalAlignment = Alignment.CenterHorizontally) {
      if (ratio != null) {
        // Text scales with the gauge width; toInt truncates, so 67.9 shows "67%", and 135 shows
        // "135%" over a full tank.
        Text("${pct.toInt()}%", color = Color.White, fontSize = (width.value * 0.24f).sp, fontWeight = FontWeight.ExtraBold)
      } else Text("No data", color = Muted, fontSize = 12.sp)
    }
  }
}

@Composable fun MetricTile(label: String, value: String?, unit: String = "", modifier: Modifier = Modifier) {
  Column(modifier.clip(RoundedCornerShape(16.dp)).background(NavyHigh).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(label, color = Muted, fontSize = 12.sp)
    // A null value shows a muted dash and drops the unit.
    if (value == null) Text("—", color = Muted, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    else Row(verticalAlignment = Alignment.Bottom) {
      Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
      if (unit.isNotBlank()) Text(" $unit", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
    }
  }
}
@Composable fun NxTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = NxColors, content = content)
