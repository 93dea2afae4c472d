/*
 * Sends the given field map to the devices endpoint and returns the JSONObject reply.
 */
package com.velnevo.app

import org.json.JSONObject

/** POST /api/devices. */
internal fun postDevice(body: Map<String, Any?>): JSONObject {
    return Api.post("/api/devices", body)
}
