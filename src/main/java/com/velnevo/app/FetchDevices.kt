/*
 * Returns the server's device listing as the JSONObject that Api.get yields.
 */
package com.velnevo.app

import org.json.JSONObject

/** GET /api/devices. */
internal fun fetchDevices(): JSONObject {
    return Api.get("/api/devices")
}
