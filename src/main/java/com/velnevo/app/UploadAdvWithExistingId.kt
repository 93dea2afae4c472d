package com.velnevo.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/** Uploads the log for the device's existing id. */
internal fun uploadAdvWithExistingId(log: BleLog, adv: Adv, existingId: MutableState<Int?>): JSONObject {
    // A null existing id is passed through to upload unchanged.
    return log.upload(adv.address, existingId.value)
}
