package com.velnevo.app

import org.json.JSONObject

/** Uploads the log for the given address and optional device id. */
internal fun uploadDiagnosticLog(log: BleLog, mac: String, deviceId: Int?): JSONObject {
    // Errors reach the caller, and a null deviceId is passed through unchanged.
    return log.upload(mac, deviceId)
}
