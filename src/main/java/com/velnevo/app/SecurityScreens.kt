package com.velnevo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ===== App identity mark =====
@Composable
fun AppMark(size: Int = 72) {
    // The corner radius scales with size, so 72 gives about 15.8dp.
    Image(
        painter = painterResource(id = R.drawable.velnevo_app_icon),
        contentDescription = "VelneVo",
        modifier = Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.22f).dp))
    )
}

// ===== PIN pad — keypad + optional fingerprint key =====
@Composable
fun PinPad(
    pin: String,
    onChange: (String) -> Unit,
    onComplete: (String) -> Unit,
    enabled: Boolean = true,
    onFingerprint: (() -> Unit)? = null
) {
    // The pad is stateless: the caller owns pin and must pass back what onChange reports, or the
    // dots and key states won't advance.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(22.dp)) {
        // dots display — 6 digits
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            repeat(6) { i ->
                Box(
                    modifier = Modifier.size(16.dp).clip(CircleShape)
                        .background(if (i < pin.length) cyan else Color.Transparent)
                        .border(2.dp, if (i < pin.length) cyan else muted, CircleShape)
                )
            }
        }
        // "fp" and "del" are action keys handled by the when below, not digits. Every other entry
        // is appended to the pin as typed.
        val rows = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("fp","0","del"))
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                row.forEach { k ->
                    val base = Modifier.size(72.dp).clip(CircleShape)
                    when (k) {
                        "fp" -> {
                            // The Spacer keeps the slot 72dp wide so "0" stays centred under "8".
                            if (onFingerprint != null) Box(
                                modifier = base.background(navyHigh).clickable(enabled = enabled) { onFingerprint() },
                                contentAlignment = Alignment.Center
                            ) { Text("☝", color = cyan, fontSize = 26.sp) }
                            // no fingerprint handler: keep an empty slot
                            else Spacer(Modifier.size(72.dp))
                        }
                        "del" -> Box(
                            modifier = base.clickable(enabled = enabled && pin.isNotEmpty()) { onChange(pin.dropLast(1)) },
                            contentAlignment = Alignment.Center
                        ) { Text("⌫", color = Color.White, fontSize = 24.sp) }
                        else -> Box(
                            modifier = base.background(navyCard).clickable(enabled = enabled && pin.length < 6) {
                                // Digit keys are disabled once the pin reaches 6, so a tap here
                                // always produces at most 6 characters. For example, "12345" plus
                                // "6" gives "123456" and completes.
                                val np = pin + k
                                onChange(np)
                                // onChange runs first, so the caller already holds the full pin
                                // when onComplete fires. Completion fires only on the tap that
                                // reaches exactly 6.
                                if (np.length == 6) onComplete(np)
                            },
                            contentAlignment = Alignment.Center
                        ) { Text(k, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Medium) }
                    }
                }
            }
        }
    }
}
