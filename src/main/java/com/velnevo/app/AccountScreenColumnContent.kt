/*
 * Renders the app-lock section of the account screen. It has a PIN block whose buttons depend on
 * pinSet and a fingerprint switch with an error line. The PIN buttons only pass a PinMode to the
 * caller's onPin; they handle nothing themselves. The switch reads and writes the caller-owned
 * bioOn and bioMsg states through onBiometricToggle, so those states outlive recomposition and
 * decide what the column shows.
 */
package com.velnevo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

/**
 * context is used only for the Security hint and availability checks. A null activity keeps the
 * switch from being turned on, though it can still be turned off.
 */
@Composable
internal fun ColumnScope.AccountScreenColumnContent(
    pinSet: Boolean,
    onPin: (PinMode) -> Unit,
    context: Context,
    activity: FragmentActivity?,
    bioOn: MutableState<Boolean>,
    bioMsg: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = cyan)
            Spacer(Modifier.width(8.dp))
            Text(text = "App lock", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        }
        Text(
            text = if (pinSet) "PIN is on. VelneVo asks for it when you open the app." else "No PIN. Set one to open VelneVo without typing your password.",
            color = muted,
            fontSize = 13.sp,
        )
        // With no PIN only Setup is offered. Once a PIN is set, Change and Remove split the row
        // equally through weight(1f).
        if (!pinSet) {
            // remember(onPin) keeps the same click lambda across recompositions until a different
            // onPin is passed.
            Button(onClick = remember(onPin) { { onPin(PinMode.Setup) } }, modifier = Modifier.fillMaxWidth(), content = { Text("Set PIN") })
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = remember(onPin) { { onPin(PinMode.Change) } }, modifier = Modifier.weight(1f), content = { Text("Change PIN") })
                OutlinedButton(onClick = remember(onPin) { { onPin(PinMode.Remove) } }, modifier = Modifier.weight(1f), content = { Text("Remove PIN") })
            }
        }
        HorizontalDivider(color = navyHigh)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(text = "Fingerprint unlock", color = Color.White, fontSize = 15.sp)
                Text(
                    text = if (!pinSet) "Set a PIN first." else Security.biometricHint(context),
                    color = muted,
                    fontSize = 12.sp,
                )
            }
            // The switch can always be turned off; turning it on needs a PIN, a sensor and an activity for the prompt
            val bioSwitchEnabled = pinSet && (bioOn.value || Security.biometricAvailable(context) && activity != null)
            // checked follows bioOn rather than the tap itself. For example, with pinSet true,
            // bioOn false and activity null, the switch is disabled.
            Switch(checked = bioOn.value, onCheckedChange = remember(activity) {
                { on: Boolean -> onBiometricToggle(activity, bioMsg, bioOn, on) }
            }, enabled = bioSwitchEnabled)
        }
        // A blank message hides this line. Each toggle clears the message first, so an old failure
        // disappears on the next try.
        if (bioMsg.value.isNotBlank()) {
            Text(text = bioMsg.value, color = fail, fontSize = 12.sp)
        }
    }
}

private fun onBiometricToggle(
    activity: FragmentActivity?,
    bioMsg: MutableState<String>,
    bioOn: MutableState<Boolean>,
    on: Boolean,
) {
    bioMsg.value = ""
    if (on) {
        // The enabled rule only lets on=true through when activity is non-null, so this check
        // holds for taps on the switch.
        checkNotNull(activity)
        // bioOn is not set before the prompt, so the switch stays off until the first callback
        // runs.
        Security.promptBiometric(activity, "Confirm fingerprint", {
            Security.biometricEnabled = true
            bioOn.value = true
        }, {
            // The failure text goes into bioMsg and appears in the red line below the switch.
            bioMsg.value = it
        })
    } else {
        // Turning the switch off needs no prompt and takes effect at once.
        Security.biometricEnabled = false
        bioOn.value = false
    }
}
