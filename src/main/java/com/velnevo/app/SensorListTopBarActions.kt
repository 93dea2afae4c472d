/*
 * Builds the sensor list's top-bar buttons: refresh launches a manual reload in the caller's
 * scope, and account just calls onAccount.
 */
package com.velnevo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun RowScope.SensorListTopBarActions(
    scope: CoroutineScope,
    onAuthLost: () -> Unit,
    onAccount: () -> Unit,
    refreshing: MutableState<Boolean>,
    devices: MutableState<List<JSONObject>?>,
    err: MutableState<String>,
) {
    // The click lambda is rebuilt only when scope or onAuthLost changes; the state holders it uses
    // are taken from the composition that built it.
    val onRefresh = remember(scope, onAuthLost) {
        {
            scope.launch {
                refreshSensorList(
                    refreshing = refreshing,
                    onAuthLost = onAuthLost,
                    devices = devices,
                    err = err,
                )
            }
            // The explicit Unit keeps the lambda's type () -> Unit, as onClick needs, instead of
            // returning the launched Job.
            Unit
        }
    }
    IconButton(
        onClick = onRefresh,
        content = { Icon(Icons.Rounded.Refresh, stringResource(R.string.refresh)) },
    )
    IconButton(
        onClick = onAccount,
        content = { Icon(Icons.Rounded.AccountCircle, stringResource(R.string.account)) },
    )
}
