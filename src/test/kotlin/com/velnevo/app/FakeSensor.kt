package com.velnevo.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a tank-level sensor on Robolectric's Bluetooth shadows: it broadcasts an
 * advertisement whose manufacturer data carries a level frame (the 0x15ff layout LevelDecode.adv
 * reads) for its MAC, to every scan the app registered whose filters match.
 */
class FakeSensor(val mac: String = "AA:BB:CC:DD:EE:FF", val name: String = "Level_Sensor") {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    companion object {
        /** The phone's side: Bluetooth on and the Nearby devices permissions granted. */
        fun phoneReady(granted: Boolean = true, bluetoothOn: Boolean = true) {
            val app: Application = ApplicationProvider.getApplicationContext()
            shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(bluetoothOn)
            val perms = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            if (granted) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        }
    }

    /** The advertisement's bytes: flags, the name, and the level frame. */
    fun record(distanceMm: Int, temperatureTenths: Int = 215, batteryMv: Int = 3000): ByteArray {
        val frame = ByteArray(20)
        frame[0] = 0x15; frame[1] = 0xff.toByte()
        mac.split(":").reversed().forEachIndexed { i, b -> frame[2 + i] = b.toInt(16).toByte() }
        frame[8] = 1
        fun u16(at: Int, v: Int) { frame[at] = (v and 0xff).toByte(); frame[at + 1] = (v shr 8 and 0xff).toByte() }
        u16(10, distanceMm); u16(16, temperatureTenths); u16(18, batteryMv)
        val nm = name.toByteArray()
        return byteArrayOf(2, 1, 6, (nm.size + 1).toByte(), 9) + nm + byteArrayOf((frame.size + 1).toByte(), 0xff.toByte()) + frame
    }

    /** Sends one advertisement; returns how many of the app's scans heard it. */
    fun advertise(distanceMm: Int, rssi: Int = -60): Int {
        val result = ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record(distanceMm)), rssi,
            SystemClock.elapsedRealtimeNanos())
        val heard = shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { s -> s.scanFilters().isNullOrEmpty() || s.scanFilters().any { it.matches(result) } }
            .mapNotNull { it.scanCallback() }
        heard.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return heard.size
    }
}
