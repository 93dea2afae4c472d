/*
 * Renders a scrollable column whose first row is always an update banner, followed by a loading
 * indicator, an add-device prompt or one row per device JSON object, chosen from the devices
 * state.
 */
package com.velnevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun BoxScope.PullToRefreshContent(onAdd: () -> Unit, onOpen: (Int) -> Unit, update: MutableState<UpdateInfo?>, showUpdate: MutableState<Boolean>, err: MutableState<String>, devices: MutableState<List<JSONObject>?>) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The banner is emitted before the when, so it stays on top in all three list states.
        item { UpdateBanner(update, showUpdate, err) }
        // Null means not yet loaded, while an empty list means loaded with no devices.
        val list = devices.value
        when {
            list == null -> item { LoadingIndicator() }
            list.isEmpty() -> item { NoDevices(onAdd) }
            else -> items(list.size, key = { list[it].optInt("id") }) { DeviceItem(list[it], onOpen) }
        }
    }
}
