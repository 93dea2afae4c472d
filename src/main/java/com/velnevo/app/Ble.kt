package com.velnevo.app

import android.bluetooth.le.ScanCallback
import java.util.LinkedHashMap
import java.util.UUID

// === BLE primitives ======================================================== //
//
// Standard GATT UUIDs, UUID formatting, byte helpers and decoding of
// scan results into advertisement values.

val SVC_DIS: UUID = uuid16(0x180A)      // Device Information
val SVC_BATTERY: UUID = uuid16(0x180F)  // Battery service
val CHR_BATTERY: UUID = uuid16(0x2A19)  // Battery level, uint8 percent
val CCCD: UUID = uuid16(0x2902)         // client-char configuration
val DIS_CHARS: LinkedHashMap<UUID, String> = linkedMapOf(
    uuid16(0x2A29) to "manufacturer",
    uuid16(0x2A24) to "model",
    uuid16(0x2A25) to "serial",
    uuid16(0x2A27) to "hardware",
    uuid16(0x2A26) to "firmware",
    uuid16(0x2A28) to "software",
)

/** Lower-case hex, two digits per byte, no separators. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** Decode as UTF-8 and keep only printable ASCII characters. */
fun ByteArray.ascii(): String = String(this, Charsets.UTF_8).filter { it >= ' ' && it < '\u007f' }

/**
 * Expands a 16-bit assigned number into the Bluetooth base UUID, e.g. 0x180F gives
 * 0000180f-0000-1000-8000-00805f9b34fb.
 */
fun uuid16(short: Int): UUID =
    UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

/**
 * Inverse of uuid16: a base-UUID value comes back as "0x180F" (upper-case hex), and any other UUID
 * as its full lower-case string.
 */
fun shortUuid(u: UUID): String {
    val s = u.toString()
    return if (s.endsWith("-0000-1000-8000-00805f9b34fb") && s.startsWith("0000"))
        "0x" + s.substring(4, 8).uppercase() else s
}

/** Reduce raw advertisement bytes to the meaningful AD structures,
 *  cutting the zero-padding Android appends beyond them. */
fun significant(raw: ByteArray?): ByteArray {
    if (raw == null) return byteArrayOf()
    var i = 0
    // Each AD structure is a length byte followed by that many bytes of type and data, so the next
    // one starts at i + 1 + len; a zero length marks the padding.
    while (i < raw.size) {
        val len = raw[i].toInt() and 0xFF
        if (len == 0) break
        i += 1 + len
    }
    // A corrupt last length can push i past the end, and minOf clamps it; e.g. [02 01 06 00 00…]
    // keeps 3 bytes.
    return raw.copyOf(minOf(i, raw.size))
}

fun android.bluetooth.le.ScanResult.toAdv(prev: Adv? = null): Adv {
    // The name and the sighting count carry over from the previous
    // advertisement of the same device.
    val rec = scanRecord
    val mfg = buildMap {
        rec?.manufacturerSpecificData?.let { d ->
            for (i in 0 until d.size()) put(d.keyAt(i), d.valueAt(i))
        }
    }
    val sd = rec?.serviceData?.mapKeys { shortUuid(it.key.uuid) } ?: emptyMap()
    // device.name needs BLUETOOTH_CONNECT on Android 12+, so a missing grant yields null instead
    // of a crash.
    val nm = rec?.deviceName ?: try {
        device.name
    } catch (_: SecurityException) {
        null
    }
    return Adv(
        address = device.address.uppercase(),
        name = nm ?: prev?.name,
        rssi = rssi,
        raw = significant(rec?.bytes),
        mfg = mfg,
        serviceUuids = rec?.serviceUuids?.map { shortUuid(it.uuid) } ?: emptyList(),
        serviceData = sd,
        seenAt = System.currentTimeMillis(),
        count = (prev?.count ?: 0) + 1,
    )
}

fun scanFailText(code: Int): String = when (code) {
    ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "Scan already running"
    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
        "Bluetooth couldn't register the scan (try toggling Bluetooth off and on)"
    ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "Internal Bluetooth error"
    ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED ->
        "This phone doesn't support BLE scanning"
    ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY ->
        "Scanning too often — wait 30 seconds and try again"
    else -> "Scan failed (code $code)"
}

val LEVEL_SERVICE: UUID = UUID.fromString("00001123-1212-efde-1523-785feabcd123")
