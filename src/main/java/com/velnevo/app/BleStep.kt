/*
 * Runs the Bluetooth screen as two steps held in Compose state: a scan list, fed by a BleScanner
 * callback that merges each advertisement into a map keyed by upper-case address, and an
 * inspection step for one chosen advertisement. Scanning follows the problem state and the current
 * step through a LaunchedEffect and stops when the screen is disposed. The inspection step looks
 * up whether the MAC is already an account device, can run a GattInspector probe, then either
 * creates a new device or switches the existing one to ble_relay and passes its id to onOpen. One
 * BleLog, remembered by the screen, collects lines from both steps.
 */
package com.velnevo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The BLE screen's steps: the scan list, or one advertisement under inspection. */
private sealed class BleStep {
    /**
     * Holds the advertisement as it was when its card was tapped; later sightings update the map,
     * not this copy.
     */
    data class Inspect(val adv: Adv) : BleStep()
    object Scan : BleStep()
}

/** The Bluetooth screen: scan for advertisements, inspect one, add it or open the device it is. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BleScanScreen(onBack: () -> Unit, onOpen: (Int) -> Unit, onAuthLost: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered by the screen rather than the step, so lines from scanning and from probing end
    // up in one log; it is gone once the screen leaves composition.
    val log = remember { BleLog() }
    var step by remember { mutableStateOf<BleStep>(BleStep.Scan) }
    // The onResult lookup upper-cases the address exactly as toAdv does, so a device seen again
    // finds its previous entry and its count grows 1, 2, 3 instead of restarting at 1.
    val advs = remember { mutableStateMapOf<String, Adv>() }
    var scanning by remember { mutableStateOf(false) }
    var scanErr by remember { mutableStateOf("") }
    val scanner = remember {
        // A line is logged only on the first sighting or when the significant bytes change, so a
        // device repeating the same packet adds one line, not hundreds; onFail clears scanning
        // because the scanner has already dropped its callback.
        BleScanner(ctx, onResult = { r ->
            val prev = advs[r.device.address.uppercase()]
            val adv = r.toAdv(prev)
            if (prev == null || !prev.raw.contentEquals(adv.raw)) log.add(adv.describe())
            advs[adv.address] = adv
        }, onFail = { scanning = false; scanErr = scanFailText(it); log.add("SCAN failed: $scanErr") })
    }
    // Reads scanner.running back instead of trusting the request, so a refused start leaves
    // scanning false and shows the returned error, while a successful start clears scanErr.
    fun scan(on: Boolean) {
        if (on) scanErr = scanner.start() ?: "" else scanner.stop()
        scanning = scanner.running
    }
    // problem is null when nothing blocks scanning; only then does the effect scan and the button
    // enable.
    val (problem, fixProblem) = rememberBleProblem()
    // Scans while the list shows and nothing is missing; inspecting stops it, and so does leaving.
    LaunchedEffect(problem, step) { scan(problem == null && step == BleStep.Scan) }
    DisposableEffect(Unit) { onDispose { scanner.stop() } }
    val inspect = step as? BleStep.Inspect
    // In the inspection step, system back returns to the list; in the list step the handler is off
    // and back goes to the caller.
    BackHandler(enabled = inspect != null) { step = BleStep.Scan }

    Scaffold(containerColor = navy, topBar = {
        TopAppBar(title = { Text(if (inspect == null) "Find a Bluetooth sensor" else inspect.adv.name ?: inspect.adv.address,
                color = Color.White, fontWeight = FontWeight.SemiBold) },
            navigationIcon = { IconButton(onClick = { if (inspect != null) step = BleStep.Scan else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = navy))
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The inspection step replaces the whole list and returns early from the column, so
            // the list and log tail are not drawn beneath it.
            if (inspect != null) { InspectStep(inspect.adv, log, onOpen, onAuthLost); return@Column }
            problem?.let { text ->
                ProblemCard(text, fixProblem)
            }
            Button(onClick = { scan(!scanning) }, enabled = problem == null, shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().height(48.dp)) { Text(if (scanning) "Stop scan" else "Start scan") }
            if (scanErr.isNotBlank()) Text(scanErr, color = fail, fontSize = 13.sp)
            if (scanning && advs.isEmpty()) Text("Listening for Bluetooth devices nearby…", color = muted, fontSize = 13.sp)
            // Sensor-like devices come first because false sorts before true, hence the negation;
            // ties sort by address so cards keep their order while RSSI and counts change.
            advs.values.sortedWith(compareBy({ !it.looksLikeSensor }, { it.address })).forEach { adv ->
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = navyCard),
                    modifier = Modifier.fillMaxWidth().clickable { step = BleStep.Inspect(adv) }) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(adv.name ?: "Unnamed device", color = Color.White, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f))
                            if (adv.looksLikeSensor) Text("Sensor", color = cyan, fontSize = 11.sp,
                                modifier = Modifier.clip(RoundedCornerShape(50)).background(cyan.copy(alpha = 0.16f))
                                    .padding(horizontal = 10.dp, vertical = 4.dp))
                        }
                        Text("${adv.address} · ${adv.rssi} dBm · heard ${adv.count}×", color = muted, fontSize = 12.sp)
                        adv.frame?.let { Text(LevelDecode.describe(it), color = cyan, fontSize = 12.sp) }
                    }
                }
            }
            // BleLog is not Compose state, so this tail refreshes only when something else, such
            // as a new advertisement, recomposes the screen.
            LogTail(log)
        }
    }
}

/** One advertisement: its bytes and decoded frame, the GATT probe, adding it, and the log. */
@Composable
private fun InspectStep(adv: Adv, log: BleLog, onOpen: (Int) -> Unit, onAuthLost: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = remember { mutableStateListOf<String>() }
    val live = remember { mutableStateOf<LevelFrame?>(null) }
    var info by remember { mutableStateOf<GattInfo?>(null) }
    var inspector by remember { mutableStateOf<GattInspector?>(null) }
    // Stays null when the lookup finds no match or fails.
    val existingId = remember { mutableStateOf<Int?>(null) }
    // Set after the lookup whether or not it succeeded, so the add button cannot create a
    // duplicate before the answer arrives.
    var looked by remember { mutableStateOf(false) }
    val sendLog = remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // A probe still running when the step leaves is cancelled with the scope; its connection closes here.
    DisposableEffect(Unit) { onDispose { inspector?.close() } }
    // A 401 hands control to onAuthLost instead of showing an error; other API errors show their
    // message, and any other exception reads as a network error. Nothing is rethrown, so code
    // after guard still runs.
    suspend fun guard(block: suspend () -> Unit) {
        try { block() } catch (e: ApiException) { if (e.code == 401) onAuthLost() else err = e.message ?: "Failed" }
        catch (e: Exception) { err = "Network error" }
    }
    // Is this MAC already one of the account's devices?
    LaunchedEffect(adv.address) {
        guard {
            // Both sides go through normMac so differing MAC formatting cannot hide a match; the
            // device fetch runs on the IO dispatcher.
            existingId.value = itemsList(withContext(Dispatchers.IO) { fetchDevices() })
                .firstOrNull { normMac(it.optString("mac")) == normMac(adv.address) }?.optInt("id")
        }
        looked = true
    }
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), CardDefaults.cardColors(containerColor = navyCard)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${adv.address} · ${adv.rssi} dBm · heard ${adv.count}×", color = Color.White, fontSize = 13.sp)
            adv.frame?.let { Text(LevelDecode.describe(it), color = cyan, fontSize = 13.sp) }
                ?: Text("No level frame for this MAC in the advertisement.", color = muted, fontSize = 12.sp)
            Text(adv.describe(), color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), CardDefaults.cardColors(containerColor = navyCard)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Enabled only while no probe runs; each press clears the previous progress, result
            // and live frame, and keeps the inspector so the disposal hook can close it. Setting
            // inspector back to null after run() re-enables this button and the add button.
            OutlinedButton(enabled = inspector == null, shape = RoundedCornerShape(14.dp), onClick = {
                progress.clear(); info = null; live.value = null
                val g = GattInspector(ctx, adv.address, log) { addProgressLine(progress, it) }
                g.onLevel = { f -> scope.launch { recordLevelFrame(f, live) } }
                inspector = g
                scope.launch { info = g.run(); inspector = null }
            }) { Text(if (inspector != null) "Probing…" else "Probe over Bluetooth") }
            progress.forEach { Text(it, color = muted, fontSize = 12.sp) }
            live.value?.let { Text("Live: ${LevelDecode.describe(it)}", color = cyan, fontSize = 13.sp) }
            info?.let { i ->
                if (!i.ok) Text(i.error ?: "Probe failed", color = fail, fontSize = 13.sp)
                else Text("Battery ${i.batteryPct?.let { "$it%" } ?: "—"} · ${i.services.size} services · " +
                    "${i.firstNotify.size} notifying", color = Color.White, fontSize = 13.sp)
                i.dis.forEach { (k, v) -> Text("$k: $v", color = muted, fontSize = 12.sp) }
            }
        }
    }
    // Captured by the click handler below, so saving acts on the value shown when the button was
    // drawn.
    val existing = existingId.value
    if (existing != null) Text("This sensor is already in your account.", color = muted, fontSize = 13.sp)
    Row(Modifier.toggleable(sendLog.value) { sendLog.value = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = sendLog.value, onCheckedChange = null)
        Text("Send the diagnostic log with it", color = muted, fontSize = 13.sp)
    }
    // Waits for the account lookup and for any probe to finish, since the add path hands the probe
    // result to the upload.
    Button(enabled = looked && !busy && inspector == null, shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth().height(50.dp), onClick = {
            busy = true; err = ""
            scope.launch {
                guard {
                    onOpen(withContext(Dispatchers.IO) {
                        // A new MAC is created first and its id then goes to uploadAddedDevice
                        // with the probe info; the id returned by either branch is what onOpen
                        // receives, and onOpen is skipped if anything throws.
                        if (existing == null) addBleDevice(adv).also { uploadAddedDevice(info, adv, it, sendLog, log) }
                        else {
                            // The device this MAC already is gets its readings through this phone from now on.
                            patchDevice(existing, JSONObject().put("connection_mode", "ble_relay"))
                            // A failing log upload is swallowed so it cannot stop the existing
                            // device from opening.
                            if (sendLog.value) runCatching { uploadAdvWithExistingId(log, adv, existingId) }
                            existing
                        }
                    })
                }
                // Reached after success or failure alike, because guard catches the errors.
                busy = false
            }
        }) { Text(if (busy) "Saving…" else if (existing != null) "Open existing" else "Add this sensor") }
    if (err.isNotBlank()) Text(err, color = fail, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The MAC goes into the shared file's name and subject.
        OutlinedButton(onClick = { log.share(ctx, adv.address) }, shape = RoundedCornerShape(14.dp),
            modifier = Modifier.weight(1f)) { Text("Share log") }
        // Disabled while a send is in flight; the sending state is passed along with the message
        // state.
        OutlinedButton(enabled = !sending.value, shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(1f), onClick = {
            sending.value = true
            scope.launch { sendDiagnosticLog(log, onAuthLost, adv.address, existingId.value, msg, sending) }
        }) { Text("Send log to VelneVo") }
    }
    if (msg.value.isNotBlank()) Text(msg.value, color = muted, fontSize = 13.sp)
}

/**
 * Adds the advertised sensor as a Bluetooth device under the first vendor that makes Liquid sensors (a
 * level sensor measures a liquid), or the list's first vendor, letting the backend pick the type then.
 */
private fun addBleDevice(adv: Adv): Int {
    // Makes blocking network calls, so it is called only inside the IO context above.
    val vendors = itemsList(Api.get("/devices/vendors"))
    // For vendors A with ["Gas"] and B with ["Gas","Liquid"], B is chosen with device_type Liquid;
    // a vendor without a device_types array never matches.
    val liquid = vendors.firstOrNull { v ->
        v.optJSONArray("device_types")?.let { a -> (0 until a.length()).any { a.getString(it) == "Liquid" } } == true
    }
    // With no Liquid vendor, the first vendor's product code is sent and device_type stays null.
    return postDevice(mapOf(
        "product_code" to (liquid ?: vendors.firstOrNull())?.optString("product_code"),
        "device_type" to liquid?.let { "Liquid" }, "mac" to normMac(adv.address), "name" to adv.name,
        "add_method" to "bluetooth", "connection_mode" to "ble_relay",
    )).getInt("id")
}

/** The log's newest lines. */
@Composable
private fun LogTail(log: BleLog) {
    // Shows the last eight non-blank lines as of the latest recomposition.
    Text(log.tail(8).joinToString("\n"), color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(navyCard).padding(10.dp))
}
