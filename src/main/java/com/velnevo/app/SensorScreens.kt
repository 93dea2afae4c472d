package com.velnevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ===== Sensor list =====

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorListScreen(onOpen: (Int) -> Unit, onAdd: () -> Unit, onAccount: () -> Unit, onAuthLost: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null while the first load runs.
    val devices = remember { mutableStateOf<List<JSONObject>?>(null) }
    val err = remember { mutableStateOf("") }
    val refreshing = remember { mutableStateOf(false) }
    val update = remember { mutableStateOf<UpdateInfo?>(null) }
    val showUpdate = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loadSensorList(onAuthLost, devices, err, isManualRefresh = false)
        autoRefreshSensorList(onAuthLost, devices, err)
    }
    LaunchedEffect(Unit) { update.value = runCatching { checkForUpdate() }.getOrNull() }
    Scaffold(containerColor = navy, topBar = {
        TopAppBar(title = { Text("My sensors", color = Color.White, fontWeight = FontWeight.SemiBold) },
            actions = {
                IconButton(onClick = onAdd) { Icon(Icons.Rounded.Add, "Add a device") }
                SensorListTopBarActions(scope, onAuthLost, onAccount, refreshing, devices, err)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = navy))
    }) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { refreshSensorListAgain(refreshing, onAuthLost, devices, err) } },
            modifier = Modifier.padding(pad).fillMaxSize(),
        ) { PullToRefreshContent(onAdd, onOpen, update, showUpdate, err, devices) }
    }
    if (showUpdate.value) update.value?.let { UpdateDialog(it) { showUpdate.value = false } }
}

/**
 * GET /api/devices into [devices], clearing [err]. A 401 calls onAuthLost; other failures show in
 * [err], except that an automatic refresh stays quiet while a list is already shown.
 */
internal suspend fun loadSensorList(
    onAuthLost: () -> Unit, devices: MutableState<List<JSONObject>?>, err: MutableState<String>, isManualRefresh: Boolean,
) {
    try {
        devices.value = itemsList(withContext(Dispatchers.IO) { fetchDevices() })
        err.value = ""
    } catch (e: ApiException) {
        if (e.code == 401) onAuthLost() else if (isManualRefresh || devices.value == null) err.value = e.message ?: "Failed"
    } catch (e: Exception) {
        if (isManualRefresh || devices.value == null) err.value = "Network error"
    }
}

@Composable
fun LoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun NoDevices(onAdd: () -> Unit) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("No sensors yet", color = Color.White, fontWeight = FontWeight.Bold)
            Text("Add your first sensor by its MAC ID or find it over Bluetooth.", color = muted, fontSize = 13.sp)
            Button(onClick = onAdd) { Text("Add a sensor") }
        }
    }
}

/** One sensor of the list: name, status, a small gauge (or the flow) and the last reading's age. */
@Composable
fun DeviceItem(device: JSONObject, onOpen: (Int) -> Unit) {
    val live = device.optJSONObject("live")
    val flow = device.optString("device_type") == "Flow"
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard),
        modifier = Modifier.fillMaxWidth().clickable { onOpen(device.optInt("id")) }) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(device.optString("name"), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                StatusChip(live)
                Text("Last reading ${ago(live?.let { str(it, "last_reading_at") })}", color = muted, fontSize = 12.sp)
            }
            if (flow) Text("${f(live?.let { num(it, "flow") }, 2) ?: "—"} ${live?.optString("flowUnit") ?: ""}",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            else TankGauge(live?.let { num(it, "ratio") }, live?.let { num(it, "upperLimit") }, live?.let { num(it, "lowerLimit") }, 56.dp, 76.dp)
        }
    }
}

// ===== Sensor detail =====

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorDetailScreen(id: Int, onBack: () -> Unit, onSettings: (String) -> Unit, onEdit: () -> Unit, onAuthLost: () -> Unit) {
    val scope = rememberCoroutineScope()
    var dev by remember { mutableStateOf<JSONObject?>(null) }
    var live by remember { mutableStateOf<JSONObject?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    suspend fun load() {
        try {
            val (d, l) = withContext(Dispatchers.IO) { Api.get("/api/devices/$id") to Api.get("/api/devices/$id/live") }
            dev = d; live = l; err.value = ""
        } catch (e: ApiException) { if (e.code == 401) onAuthLost() else err.value = e.message ?: "Failed" }
        catch (e: Exception) { err.value = "Network error" }
    }
    val every = dev?.optInt("refresh_seconds", 60) ?: 60
    // Refreshes every refresh_seconds of the device, read anew after each load.
    LaunchedEffect(id) { while (true) { load(); delay(maxOf(5, dev?.optInt("refresh_seconds", 60) ?: 60) * 1000L) } }
    Scaffold(containerColor = navy, topBar = {
        TopAppBar(title = { Text(dev?.optString("name") ?: "", color = Color.White, fontWeight = FontWeight.SemiBold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = navy))
    }) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
            modifier = Modifier.padding(pad).fillMaxSize(),
        ) {
            with(SensorDetailPullToRefreshContent(dev, dev?.optString("device_type") == "Flow", live, every, onAuthLost, onSettings, onEdit, err)) { Content() }
        }
    }
}

/** Where the live values come from. */
@Composable
fun SourceBadge(values: JSONObject?) {
    val ble = values?.optString("source") == "ble"
    val color = if (ble) cyan else muted
    Text(if (ble) "Bluetooth" else "Cloud", color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 5.dp))
}

/** The Bluetooth values the backend keeps for the device; nothing until there are some. */
@Composable
fun BleValuesCard(dev: JSONObject) {
    val ble = dev.optJSONObject("ble") ?: return
    val battery = num(ble, "battery")
    val info = ble.optJSONObject("device_info")
    val adv = ble.optJSONObject("last_adv")
    if (battery == null && (info == null || info.length() == 0) && adv == null) return
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = navyCard)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Bluetooth values", color = Color.White, fontWeight = FontWeight.Bold)
            battery?.let { Text("Battery ${f(it, 0)}%", color = Color.White, fontSize = 13.sp) }
            info?.keys()?.asSequence()?.forEach { k -> Text("$k: ${info.optString(k)}", color = muted, fontSize = 12.sp) }
            adv?.let { a ->
                Text("Last advert ${ago(str(a, "observed_at"))} · ${a.optInt("rssi")} dBm", color = muted, fontSize = 12.sp)
                str(a, "raw_hex")?.let { Text(it, color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace) }
            }
        }
    }
}
