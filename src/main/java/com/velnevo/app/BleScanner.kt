package com.velnevo.app

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

/** Single-subscriber BLE scanner: start/stop, report each advertisement via
 *  [onResult] and asynchronous scan failures (the error code) via
 *  [onFail]. */
class BleScanner(
    private val ctx: Context,
    private val onResult: (ScanResult) -> Unit,
    private val onFail: (Int) -> Unit = {},
) {
    private var cb: ScanCallback? = null
    val running get() = cb != null

    /** Start a scan. Filters (optional) match on name/service/address/
     *  manufacturer data so a crowded radio stays legible; mode is one of
     *  the [ScanSettings] SCAN_MODE_* constants. Returns an error string, or
     *  null on success. */
    fun start(
        filters: List<ScanFilter>? = null,
        mode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
    ): String? {
        if (!BlePerms.granted(ctx)) return "Bluetooth permission not granted"
        val a = BlePerms.adapter(ctx) ?: return "This phone has no Bluetooth"
        if (!a.isEnabled) return "Bluetooth is switched off"
        val s = a.bluetoothLeScanner ?: return "Bluetooth LE scanner unavailable"
        // Stops any earlier scan first, so only one callback is ever registered.
        stop()
        val c = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) =
                onResult(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) =
                results.forEach(onResult)
            override fun onScanFailed(errorCode: Int) {
                // A failed scan is no longer registered, so running turns false and a later stop()
                // does nothing.
                cb = null
                onFail(errorCode)
            }
        }
        return try {
            s.startScan(
                filters, ScanSettings.Builder().setScanMode(mode).build(), c,
            )
            // cb is set only after startScan returns, so a start that throws leaves running false.
            cb = c
            null
        } catch (e: SecurityException) {
            "Bluetooth permission not granted"
        } catch (e: Exception) {
            "Scan failed: ${e.message}"
        }
    }

    fun stop() {
        val c = cb ?: return
        // Cleared before stopScan, so running is false even if stopping fails; stop() never
        // throws.
        cb = null
        try {
            BlePerms.adapter(ctx)?.bluetoothLeScanner?.stopScan(c)
        } catch (_: Exception) {
        }
    }
}
