package com.velnevo.app

import androidx.compose.runtime.MutableState

/** Uploads the GATT values, the advertisement and, if asked, the log for a device. */
internal fun uploadAddedDevice(info: GattInfo?, adv: Adv, id: Int, sendLog: MutableState<Boolean>, log: BleLog) {
    // Raw battery value, tagged with the battery characteristic.
    info?.batteryRaw?.let { bx ->
        runCatching {
            // Each post is wrapped in runCatching, so one failure doesn't stop the later uploads.
            Api.post("/api/devices/$id/relay", mapOf(
                "source" to "ble_gatt", "raw_hex" to bx,
                "characteristic" to CHR_BATTERY.toString(),
            ))
        }
    }
    // First notify value per UUID, level-service entries first, at most 6.
    info?.firstNotify?.entries
        ?.sortedBy { if (info.notifyService[it.key] == LEVEL_SERVICE.toString()) 0 else 1 }
        ?.take(6)?.forEach { (uuid, hex) ->
            if (hex.isNotEmpty()) runCatching {
                // Empty values are skipped after take(6), so they still use up one of the 6 slots.
                Api.post("/api/devices/$id/relay", mapOf(
                    "source" to "ble_gatt", "raw_hex" to hex, "characteristic" to uuid,
                    "service" to info.notifyService[uuid],
                ))
            }
        }
    // Skipped when no raw advertisement bytes were captured.
    if (adv.raw.isNotEmpty()) runCatching { RelayPrefs.uploadAdv(id, adv) }
    // The log is sent only when sendLog is set, and its failure is ignored.
    if (sendLog.value) runCatching { log.upload(adv.address, id) }
}
