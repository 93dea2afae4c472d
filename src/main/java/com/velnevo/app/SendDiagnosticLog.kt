package com.velnevo.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the diagnostic log on the IO dispatcher and reports the result in msg;
 *  a 401 calls onAuthLost instead. busy is cleared afterwards. */
internal suspend fun sendDiagnosticLog(log: BleLog, onAuthLost: () -> Unit, mac: String, deviceId: Int?, msg: MutableState<String>, busy: MutableState<Boolean>) {
    // busy is cleared in finally on every path, including errors.
    try {
        withContext(Dispatchers.IO) { uploadDiagnosticLog(log, mac, deviceId) }
        // Integer division rounds down, so a size of 2500 shows as 2 kB.
        msg.value = "Diagnostic log sent to VelneVo (${log.size / 1000} kB)."
    } catch (e: ApiException) {
        // On a 401, msg keeps its old text and onAuthLost runs instead.
        if (e.code == 401) onAuthLost() else msg.value = e.message ?: "Upload failed"
    } catch (_: Exception) { msg.value = "Network error" }
    finally { busy.value = false }
}
