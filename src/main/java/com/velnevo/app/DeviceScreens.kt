package com.velnevo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Display names for the device type codes. */
val TYPE_NAMES = mapOf(
    "Liquid" to "Liquid level", "Flow" to "Flow", "Level" to "Level monitor",
    "LPG" to "LPG / propane", "4G" to "4G (TLC2509-4G)", "Waste" to "Waste bin"
)

/**
 * Strips whitespace, colons, dots and hyphens, so "AA:BB-CC.dd ee ff" becomes "aabbccddeeff". The
 * result is not checked here.
 */
fun normMac(v: String) = v.trim().lowercase().replace(Regex("[\\s:.\\-]"), "")
/**
 * Expects normMac output: uppercase hex fails.
 */
fun macOk(v: String) = Regex("^[0-9a-f]{12}$").matches(v)
/**
 * Gives "" for an invalid MAC. "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
 */
fun prettyMac(m: String) = if (macOk(m)) m.chunked(2).joinToString(":").uppercase() else ""

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SimpleTop(title: String, sub: String?, onBack: () -> Unit) {
    TopAppBar(
        title = { Column { Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            // A null sub drops the second line.
            if (sub != null) Text(sub, color = muted, fontSize = 12.sp) } },
        navigationIcon = { IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) } },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = navy)
    )
}
