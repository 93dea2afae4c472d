/*
 * Stores per-device relay toggles and a background-scanning flag in one private SharedPreferences
 * file, limits how often each MAC address uploads, and posts BLE advertisements to the server. The
 * background property works only after init has stored the application context; before that it
 * reads false and drops writes.
 */
package com.velnevo.app

import android.content.Context
import android.os.SystemClock
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Per-device "relay from phone" toggle (default on for bluetooth devices) + the per-device upload throttle map. */
object RelayPrefs {
    private const val P = "velnevo_relay"
    /**
     * With nothing stored for the device, the toggle defaults to on when it was added by bluetooth
     * or uses ble_relay mode; a stored value from set overrides this.
     */
    fun enabled(ctx: Context, id: Int, addMethod: String?, mode: String? = null) =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getBoolean("dev_$id", addMethod == "bluetooth" || mode == "ble_relay")
    fun set(ctx: Context, id: Int, on: Boolean) = ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putBoolean("dev_$id", on).apply()

    var ctxRef: Context? = null
    fun init(ctx: Context) { ctxRef = ctx.applicationContext }
    /** Whether background relay scanning is on. */
    var background: Boolean
        get() = ctxRef?.getSharedPreferences(P, Context.MODE_PRIVATE)?.getBoolean("background", false) ?: false
        set(v) { ctxRef?.getSharedPreferences(P, Context.MODE_PRIVATE)?.edit()?.putBoolean("background", v)?.apply() }

    private val lastUpload = ConcurrentHashMap<String, Long>() // mac -> elapsedRealtime
    fun due(mac: String, refreshSeconds: Int): Boolean {
        // The gap is never under three seconds: refreshSeconds 1 gives 3000 ms, 10 gives 10000 ms.
        val now = SystemClock.elapsedRealtime(); val gap = maxOf(3, refreshSeconds) * 1000L
        val last = lastUpload[mac] ?: 0L
        // Zero marks a MAC never seen, so its first call always passes.
        if (last != 0L && now - last < gap) return false
        // The time is recorded here, before any upload, so a failed upload still waits out the
        // gap.
        lastUpload[mac] = now; return true
    }

    /** POST one fresh advertisement to /api/devices/{id}/relay. */
    fun uploadAdv(deviceId: Int, a: Adv): JSONObject {
        val mfg = JSONObject()
        // Each company id becomes a four-digit uppercase hex key, such as 255 giving "0x00FF".
        for ((id, b) in a.mfg) mfg.put("0x%04X".format(id), hex(b))
        return Api.post(
            "/api/devices/$deviceId/relay",
            mapOf(
                "source" to "ble_adv", "raw_hex" to hex(a.raw), "rssi" to a.rssi,
                "observed_at" to Instant.ofEpochMilli(a.seenAt).toString(),
                "decoded" to JSONObject().put("manufacturer_data", mfg).put("name", a.name ?: "")
                    .put("phone_decoded", a.frame?.let { JSONObject().put("distance_raw", it.distanceRaw)
                        .put("pitch", it.pitch).put("roll", it.roll).put("temperature_c", it.temperatureC)
                        .put("battery_mv", it.batteryMv).put("layout", it.layout) })
            ))
    }
}
