/*
 * Connects to one BLE device by address, discovers its services, reads Device Information, battery
 * and up to 24 other readable characteristics, enables notifications on up to 12 characteristics,
 * then listens and returns a GattInfo snapshot. The platform callback object runs off the
 * coroutine and completes CompletableDeferreds that the suspend helpers await with timeouts. Only
 * one request is outstanding at a time because reads and descriptor writes share the single
 * pendingOp slot, so run issues them strictly one after another. Incoming notifications fill the
 * notifications map and counter. They are decoded as level frames when charService, filled by run
 * after discovery, places their characteristic in the level service.
 */
package com.velnevo.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Connects to the sensor over BLE, performs service discovery, reads the
 * Device Information + Battery characteristics and other readable characteristics
 * when available, and captures any notifications the device emits during the
 * listening period.
 *
 * Never writes any characteristic; only CCCD descriptors are written to enable notifications.
 */
class GattInspector(
    private val ctx: Context,
    private val address: String,
    private val log: BleLog,
    private val onProgress: (String) -> Unit,
) {
    /**
     * Set by run and cleared by close; read and enableNotify give up with null or false while it
     * is null.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Completes at most once: true on the first connected state, or false on disconnect if that
     * comes first.
     */
    private val connected = CompletableDeferred<Boolean>()
    /**
     * These deferreds are volatile because callbacks set results from a Bluetooth thread while the
     * coroutine assigns and clears them; each is created just before its request and nulled after,
     * so a callback with no waiter is ignored.
     */
    @Volatile private var services: CompletableDeferred<Boolean>? = null
    @Volatile private var mtu: CompletableDeferred<Int>? = null
    /**
     * Pairs the GATT status with the returned bytes; a disconnect completes it with status -1.
     */
    @Volatile private var pendingOp: CompletableDeferred<Pair<Int, ByteArray?>>? = null
    /**
     * Holds the first payload seen per characteristic, except level characteristics, whose entry
     * is overwritten with each decoded frame.
     */
    val notifications = ConcurrentHashMap<String, String>()   // uuid -> hex
    @Volatile var notifyCount = 0
        private set
    /**
     * Polled by run to skip further reads and notify setup and to end listening early.
     */
    @Volatile var disconnected = false
        private set

    // characteristic uuid -> owning service uuid
    val charService = ConcurrentHashMap<String, String>()
    @Volatile var lastLevel: LevelFrame? = null
        private set
    /** Called on every decoded level frame so the UI can update live while listening. */
    var onLevel: (LevelFrame) -> Unit = {}

    /**
     * Sends every progress message both to the persistent log and to the caller.
     */
    private fun report(msg: String) { log.add(msg); onProgress(msg) }

    private val cb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            log.add("GATT state=$newState status=$status")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> connected.complete(true)
                BluetoothProfile.STATE_DISCONNECTED -> {
                    disconnected = true
                    connected.complete(false)
                    // Failing every waiter here lets the current step return at once instead of
                    // running out its timeout after the link drops.
                    services?.complete(false); pendingOp?.complete(-1 to null); mtu?.complete(-1)
                }
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            services?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
        override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) {
            // A failed MTU change is reported as -1; run only logs the value either way.
            mtu?.complete(if (status == BluetoothGatt.GATT_SUCCESS) m else -1)
        }
        // API 33+ callback
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            pendingOp?.complete(status to value)
        }
        @Deprecated("API < 33")
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // The SDK check keeps this overload from completing a read on API 33+, where the
            // value-carrying overload delivers it.
            if (Build.VERSION.SDK_INT < 33) pendingOp?.complete(status to ch.value)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // A descriptor write carries no payload, so only its status is passed to enableNotify.
            pendingOp?.complete(status to null)
        }
        // API 33+
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            notified(ch.uuid, value)
        }
        @Deprecated("API < 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // A missing value on older platforms is recorded as an empty payload rather than
            // skipped.
            if (Build.VERSION.SDK_INT < 33) notified(ch.uuid, ch.value ?: ByteArray(0))
        }
    }

    private fun notified(uuid: UUID, value: ByteArray) {
        notifyCount++
        notifications.putIfAbsent(uuid.toString(), hex(value))
        // Decode only notifications from characteristics of the level service.
        val isLevel = charService[uuid.toString()] == LEVEL_SERVICE.toString()
        // Level frames are only attempted once run has filled charService, so notifications
        // arriving earlier are kept as raw hex only.
        val decoded = if (isLevel) LevelDecode.notify(value) else null
        if (decoded != null) {
            lastLevel = decoded
            notifications[uuid.toString()] = hex(value)   // keep the latest level hex in the result
            onLevel(decoded)
        }
        // For example the 401st notification is still counted, stored and decoded but no longer
        // written to the log.
        if (notifyCount <= 400) {  // bound the diagnostic log, not the decoded capture
            log.add("NOTIFY $uuid len=${value.size} hex=${hex(value)} ascii=${ascii(value)}" +
                    (if (decoded != null) " DECODED ${LevelDecode.describe(decoded)}" else ""))
        }
        onProgress("Notification $notifyCount from ${shortUuid(uuid)}")
    }

    /**
     * Returns null when the deferred does not complete within ms milliseconds.
     */
    private suspend fun <T> awaitOp(d: CompletableDeferred<T>, ms: Long): T? =
        withTimeoutOrNull(ms) { d.await() }

    private suspend fun read(ch: BluetoothGattCharacteristic): ByteArray? {
        val g = gatt ?: return null
        val d = CompletableDeferred<Pair<Int, ByteArray?>>()
        pendingOp = d
        // The platform refuses to start a read when another GATT operation is still in flight,
        // which is why the steps run one at a time.
        if (!g.readCharacteristic(ch)) { log.add("READ ${shortUuid(ch.uuid)} not started"); return null }
        val r = awaitOp(d, 5_000)
        pendingOp = null
        if (r == null) { log.add("READ ${shortUuid(ch.uuid)} timeout"); return null }
        log.add("READ ${shortUuid(ch.uuid)} status=${r.first} hex=${r.second?.let { hex(it) } ?: "-"} ascii=${r.second?.let { ascii(it) } ?: ""}")
        // Non-success statuses, including -1 from a disconnect, give null even though the bytes
        // were logged.
        return if (r.first == BluetoothGatt.GATT_SUCCESS) r.second else null
    }

    private suspend fun enableNotify(ch: BluetoothGattCharacteristic): Boolean {
        val g = gatt ?: return false
        // Indication is chosen only when the NOTIFY bit is absent: properties 0x20 (indicate only)
        // gives indicate, while 0x30 (both) gives notify.
        val indicate = ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
        if (!g.setCharacteristicNotification(ch, true)) {
            log.add("NOTIFY-ENABLE ${shortUuid(ch.uuid)} local enable failed"); return false
        }
        val cccd = ch.getDescriptor(CCCD) ?: run {
            log.add("NOTIFY-ENABLE ${shortUuid(ch.uuid)} no CCCD (0x2902)")
            // Without a CCCD only the local registration is done, and that still counts as
            // success.
            return true
        }
        val value = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val d = CompletableDeferred<Pair<Int, ByteArray?>>()
        pendingOp = d
        // On API 33+ writeDescriptor takes the value and returns a status code; earlier versions
        // read the value stored on the descriptor and return a boolean.
        val ok = if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION") run { cccd.value = value; g.writeDescriptor(cccd) }
        }
        if (!ok) { pendingOp = null; log.add("NOTIFY-ENABLE ${shortUuid(ch.uuid)} CCCD write not started"); return false }
        val r = awaitOp(d, 5_000)
        pendingOp = null
        log.add("NOTIFY-ENABLE ${shortUuid(ch.uuid)} ${if (indicate) "indicate" else "notify"} status=${r?.first ?: "timeout"}")
        // A timeout leaves r null, which counts as failure.
        return r?.first == BluetoothGatt.GATT_SUCCESS
    }

    /**
     * Builds a readable flag list for the log; properties 0x12 give "READ|NOTIFY".
     */
    private fun props(p: Int): String = listOfNotNull(
        if (p and BluetoothGattCharacteristic.PROPERTY_READ != 0) "READ" else null,
        if (p and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) "WRITE" else null,
        if (p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) "WRITE_NR" else null,
        if (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) "NOTIFY" else null,
        if (p and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) "INDICATE" else null,
    ).joinToString("|")

    /**
     * Runs connect, MTU request, discovery, reads, notify setup and listening in that order,
     * closing the connection before every return after connectGatt.
     */
    suspend fun run(listenMs: Long = 15_000): GattInfo {
        val dev = try {
            // An address the adapter rejects, or no adapter, yields null and the invalid-address
            // result.
            BlePerms.adapter(ctx)?.getRemoteDevice(address)
        } catch (_: Exception) { null }
        if (dev == null) return GattInfo(false, "Invalid Bluetooth address", emptyList(), emptyMap(), null, null, emptyMap())

        report("Connecting to $address…")
        gatt = try {
            // Direct connection (autoConnect false) over the LE transport; the state callback
            // resolves connected.
            dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            return GattInfo(false, "Bluetooth permission not granted", emptyList(), emptyMap(), null, null, emptyMap())
        }
        // Both a 20 s timeout and an early disconnect end here as a failed connection.
        val ok = withTimeoutOrNull(20_000) { connected.await() } == true
        if (!ok) { close(); report("Could not connect"); return GattInfo(false, "Could not connect over Bluetooth. Move closer to the sensor and try again.", emptyList(), emptyMap(), null, null, emptyMap()) }

        report("Connected. Requesting MTU…")
        gatt!!.let {
            mtu = CompletableDeferred()
            // Asks for a 247-byte MTU; refusal, failure or a 4 s timeout is only logged and does
            // not stop the run.
            if (it.requestMtu(247)) { val m = awaitOp(mtu!!, 4_000); log.add("MTU=${m ?: "timeout"}") }
            mtu = null
        }

        delay(300)  // short pause before service discovery
        report("Discovering services…")
        services = CompletableDeferred()
        if (!gatt!!.discoverServices()) { close(); return GattInfo(false, "Service discovery failed", emptyList(), emptyMap(), null, null, emptyMap()) }
        val sok = awaitOp(services!!, 15_000) == true
        if (!sok) { close(); return GattInfo(false, "Service discovery failed", emptyList(), emptyMap(), null, null, emptyMap()) }
        services = null

        val g = gatt!!
        val svcs = g.services ?: emptyList()
        // Map each characteristic to its owning service and log whether the level service is present.
        svcs.forEach { s -> s.characteristics.forEach { c -> charService[c.uuid.toString()] = s.uuid.toString() } }
        val hasLevel = svcs.any { it.uuid == LEVEL_SERVICE }
        if (hasLevel) log.add("LEVEL SERVICE present: $LEVEL_SERVICE")
        svcs.forEach { s ->
            log.add("SERVICE ${s.uuid} (${shortUuid(s.uuid)}) type=${s.type}")
            s.characteristics.forEach { c ->
                log.add("  CHAR ${c.uuid} (${shortUuid(c.uuid)}) props=${props(c.properties)}")
                c.descriptors.forEach { d -> log.add("    DESC ${d.uuid} (${shortUuid(d.uuid)})") }
            }
        }
        report("Found ${svcs.size} services")

        // Device Information
        val disMap = LinkedHashMap<String, String>()
        // Each DIS value is kept as trimmed ASCII, and values that are empty after trimming are
        // dropped.
        g.getService(SVC_DIS)?.let { dis ->
            DIS_CHARS.forEach { (uuid, name) ->
                dis.getCharacteristic(uuid)?.let { read(it)?.let { v -> ascii(v).trim().takeIf { it.isNotEmpty() }?.let { disMap[name] = it } } }
            }
        }
        var battery: Int? = null; var batteryRaw: String? = null
        // The raw hex is kept for any successful read, but a level is set only for one byte in
        // 0..100: 0x64 gives 100, while 0xC8 leaves battery null.
        g.getService(SVC_BATTERY)?.getCharacteristic(CHR_BATTERY)?.let { ch ->
            read(ch)?.let { b -> batteryRaw = hex(b); if (b.size == 1 && b[0].toInt().and(0xFF) in 0..100) battery = b[0].toInt().and(0xFF) }
        }

        // Read other readable accessible characteristics (bounded)
        var extra = 0
        // extra counts every readable characteristic, so at most 24 reads happen; their values go
        // only to the log.
        svcs.filter { it.uuid != SVC_DIS && it.uuid != SVC_BATTERY }
            .flatMap { it.characteristics }
            .filter { it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 }
            .forEach { c -> if (extra++ < 24 && !disconnected) read(c) }

        // Enable notifications on up to 12 notify/indicate characteristics, level service first.
        val notifiable = svcs
            .sortedBy { it.uuid != LEVEL_SERVICE }   // known level service first
            .flatMap { it.characteristics }
            .filter { it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 }
        // sortedBy puts the level service first (false sorts before true) and keeps the other
        // services in discovery order, so its characteristics fill the 12 slots first.
        notifiable.take(12).forEach { c -> if (!disconnected) enableNotify(c) }

        report("Listening for notifications (${listenMs / 1000} s)…")
        // Listens for the full listenMs unless a disconnect ends the wait early.
        withTimeoutOrNull(listenMs) { while (!disconnected) delay(250) }

        log.add("GATT done: services=${svcs.size} notifiable=${notifiable.size} notifications=$notifyCount battery=${battery ?: "-"} dis=$disMap")
        close()
        // The maps are copied so callbacks arriving after close do not alter the returned result.
        return GattInfo(true, null, svcs.map { it.uuid.toString() }, disMap, battery, batteryRaw, HashMap(notifications), HashMap(charService), lastLevel)
    }

    /**
     * Exceptions from disconnect or close are swallowed and gatt is nulled, so repeated calls do
     * nothing further.
     */
    fun close() { try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {} ; gatt = null }
}
