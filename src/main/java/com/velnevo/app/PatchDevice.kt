/*
 * Forwards a JSON body to Api.patch at the device's id path.
 */
package com.velnevo.app

import org.json.JSONObject

/**
 * A null body throws NullPointerException before Api.patch is reached.
 */
suspend fun patchDevice(id: Int, body: JSONObject?): JSONObject = Api.patch("/api/devices/$id", body!!)
