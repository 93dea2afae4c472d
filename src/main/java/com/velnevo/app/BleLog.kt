package com.velnevo.app

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * === The diagnostic log ===========================================
 * The session BLE log behind the console. It can be shown as a tail,
 * shared as a file through the system chooser, or uploaded to the
 * server. It accumulates as you work, so it can be sent after
 * reproducing a bug.
 */
class BleLog {
    // The whole session log, capped.
    private val sb = StringBuilder()
    /**
     * Set to -1 once the cap is hit, so the truncation notice is appended only once.
     */
    private var lines = 0
    val text: String get() = synchronized(this) { sb.toString() }
    val size: Int get() = synchronized(this) { sb.length }

    init {
        add("VelneVo ${BuildConfig.VERSION_NAME} BLE diagnostic log")
        add("phone=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
    }

    fun add(line: String): Unit = synchronized(this) {
        // Past the cap every later line is dropped, so the log can overshoot 240,000 characters by
        // one line plus the notice.
        if (sb.length > 240_000) {   // safety cap for absurd sessions
            if (lines >= 0) { sb.append("… log truncated (240 kB cap)\n"); lines = -1 }
            return@synchronized
        }
        sb.append(Instant.now().toString()).append(' ').append(line).append('\n')
        lines++
    }

    /**
     * Works on a full copy of the log each call; blank lines are skipped, including the empty one
     * after the final newline.
     */
    fun tail(n: Int): List<String> = text.lineSequence().filter { it.isNotBlank() }.toList().takeLast(n)

    /** Write the session log and open the system share sheet — for
     *  attaching to a support thread. */
    fun share(ctx: Context, mac: String?) {
        val dir = File(ctx.cacheDir, "ble-logs").apply { mkdirs() }
        val f = File(
            dir, "velnevo-ble-${(mac ?: "scan").replace(":", "")}-${System.currentTimeMillis() / 1000}.txt",
        )
        f.writeText(text)
        // The authority must match a FileProvider that covers the ble-logs cache directory, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", f)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "VelneVo BLE log ${mac ?: ""}")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets the chooser start from a non-Activity context.
        ctx.startActivity(Intent.createChooser(send, "Share diagnostic log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Upload the log to the server. */
    fun upload(mac: String?, deviceId: Int?): JSONObject = Api.post(
        "/api/ble/diagnostics",
        mapOf(
            "text" to text, "mac" to mac, "device_id" to deviceId,
            "app_version" to BuildConfig.VERSION_NAME,
            "phone" to "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})",
        ),
    )
}
