/*
 * Answers the platform questions a Bluetooth scan depends on: which runtime permissions this
 * Android version asks for, whether all are granted, whether an adapter exists and is switched on,
 * and whether the location service is off where scanning still needs it. needed() feeds granted()
 * and adapter() feeds enabled(), so the SDK 31 split is decided in one place.
 */
package com.velnevo.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object BlePerms {
    /**
     * From API 31 Bluetooth access is the two Nearby devices permissions; below that, BLE scan
     * results need fine location instead.
     */
    fun needed(): Array<String> = if (Build.VERSION.SDK_INT >= 31)
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    else
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only when every permission for this SDK level is granted; a single denial fails the
     * check.
     */
    fun granted(ctx: Context): Boolean =
        needed().all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    fun adapter(ctx: Context): BluetoothAdapter? =
        ctx.getSystemService(BluetoothManager::class.java)?.adapter

    fun enabled(ctx: Context): Boolean = adapter(ctx)?.isEnabled == true

    /** Android 8–11 scan results need the LOCATION service, separately
     *  from the permission — a common reason "nothing shows up". */
    fun locationOff(ctx: Context): Boolean {
        // From API 31 the Bluetooth permissions replace the location requirement, so the switch no
        // longer matters.
        if (Build.VERSION.SDK_INT >= 31) return false
        // A phone without a location manager reports not off, so it never blocks scanning here.
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return false
        return !LocationManagerCompat.isLocationEnabled(lm)
    }

    /** Why the OS permission prompt shows for this phone. */
    fun explain(): String =
        if (Build.VERSION.SDK_INT >= 31)
            "VelneVo needs the Nearby devices permission to find and connect " +
                "to your sensor. It isn't used for location."
        else
            "Android 8–11 needs the Location permission (and Location switched " +
                "on) to scan for Bluetooth sensors. VelneVo doesn't use your location."
}
