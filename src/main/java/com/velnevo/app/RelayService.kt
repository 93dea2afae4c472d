/*
 * Runs a foreground Android service that relays Bluetooth sensor advertisements to the server.
 * onStartCommand promotes the service to the foreground, checks SDK level, the background
 * preference and permissions, then starts loop once. Every 15 minutes, loop rebuilds targets from
 * the device list and restarts a filtered BleScanner. The scan callback uploads matching
 * advertisements on IO coroutines. targets and sent are shared by the loop and those coroutines,
 * and onDestroy cancels all of them through scope.
 */
package com.velnevo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

/**
 * Background relay engine.
 *
 *   1. Fetch devices from the server
 *   2. Keep only ones with the in-app Bluetooth relay switched on
 *   3. Honour each device's refresh interval before forwarding again
 *   4. Upload matching advertisements via `uploadAdv`
 */
class RelayService : Service() {
    companion object {
        private const val CH = "ble_relay"
        /**
         * The same id is used by startForeground and update, so each status update replaces the
         * foreground notification instead of adding another.
         */
        private const val NID = 4108

        /**
         * Both start and onStartCommand check this, so on SDK below 31 the service never runs.
         */
        fun supported() = Build.VERSION.SDK_INT >= 31

        fun start(ctx: Context) {
            if (!supported() || !BlePerms.granted(ctx)) return
            // Any exception from starting is swallowed, so callers get no signal that the relay
            // did not start.
            try { ContextCompat.startForegroundService(ctx, Intent(ctx, RelayService::class.java)) } catch (_: Exception) {}
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, RelayService::class.java))
        }
    }

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the loop. The loop itself runs
     * on Main and moves network calls to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null
    private var scanner: BleScanner? = null
    /**
     * Keyed by the prettyMac form of the address. The whole map is replaced each cycle, so the
     * callback always reads one complete snapshot.
     */
    @Volatile private var targets: Map<String, Pair<Int, Int>> = emptyMap() // addr -> (id, interval)
    private val sent = AtomicInteger()

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(text: String): Notification {
        val mgr = getSystemService(NotificationManager::class.java)
        // The channel is created on first use and reused afterwards.
        if (mgr.getNotificationChannel(CH) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CH, "Bluetooth relay", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Shown while VelneVo forwards Bluetooth sensor data"
                }
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("VelneVo Bluetooth relay")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    fun update(text: String) {
        // Failures are ignored, so a status update never breaks the loop or an upload coroutine.
        try { getSystemService(NotificationManager::class.java).notify(NID, notification(text)) } catch (_: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // This runs before any other check, so the service is promoted to the foreground even
            // on paths that stop it at once. The connected-device type applies from SDK 29, and 0
            // is passed below that.
            ServiceCompat.startForeground(
                this, NID, notification("Starting…"),
                if (Build.VERSION.SDK_INT >= 29)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
            )
        } catch (e: Exception) {
            stopSelf(); return START_NOT_STICKY
        }
        // RelayPrefs must be initialised before background is read.
        RelayPrefs.init(this)
        if (!supported() || !RelayPrefs.background || !BlePerms.granted(this)) {
            stopSelf(); return START_NOT_STICKY
        }
        // The job guard means repeated start commands never launch a second loop.
        if (job == null) job = scope.launch { loop() }
        return START_STICKY
    }

    private suspend fun loop() {
        // A missing token gets one init attempt. After that it is checked on every cycle.
        if (Api.token == null) Api.init(applicationContext)
        while (currentCoroutineContext().isActive) {
            if (Api.token == null) { update("Signed out — relay stopped"); stopSelf(); return }

            try {
                val devs = withContext(Dispatchers.IO) { Api.get("/api/devices") }
                // For example, a device with id 7, a MAC that passes macOk, relay enabled and no
                // refresh_seconds becomes prettyMac(mac) -> (7, 60).
                targets = itemsList(devs)
                    .filter {
                        macOk(it.optString("mac")) &&
                            RelayPrefs.enabled(
                                this,
                                it.optInt("id"),
                                str(it, "add_method"),
                                str(it, "connection_mode")
                            )
                    }
                    .associate { d ->
                        prettyMac(d.optString("mac")) to
                            (d.optInt("id") to d.optInt("refresh_seconds", 60))
                    }
            } catch (e: ApiException) {
                // Only a 401 stops the service. Other API errors leave the previous targets in
                // place.
                if (e.code == 401) { update("Session ended — open VelneVo to sign in"); stopSelf(); return }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { /* keep last targets */ }

            // Restart the scanner with filters for the current target set.
            scanner?.stop()
            // The old scanner is already stopped here, so no scanning happens while there are no
            // targets.
            if (targets.isEmpty()) {
                update("No sensors have Bluetooth relay switched on")
            } else {
                val s = BleScanner(
                    this,
                    onResult = { res ->
                        val a = res.toAdv()
                        val t = targets[a.address]
                        if (t != null && a.raw.isNotEmpty() && RelayPrefs.due(a.address, t.second)) {
                            // Each due advertisement gets its own IO coroutine, so slow uploads
                            // don't block scan callbacks.
                            scope.launch(Dispatchers.IO) {
                                try {
                                    RelayPrefs.uploadAdv(t.first, a)
                                    val n = sent.incrementAndGet()
                                    update("Relaying ${targets.size} sensor(s) · $n uploads")
                                } catch (_: Exception) { /* skip this advertisement */ }
                            }
                        }
                    },
                    onFail = { code -> update(scanFailText(code)) }
                )
                // One address filter per target, so only these devices are reported.
                val filters = targets.keys.map { addr -> ScanFilter.Builder().setDeviceAddress(addr).build() }
                val err = s.start(filters, ScanSettings.SCAN_MODE_LOW_POWER)
                // The scanner is kept even when start reports an error, so the next cycle or
                // onDestroy still stops it.
                scanner = s
                // A non-null result from start is shown instead of the relaying text.
                update(err ?: "Relaying ${targets.size} sensor(s) · ${sent.get()} uploads")
            }

            // This delay is cancellable, so scope.cancel in onDestroy ends the loop here.
            delay(15 * 60_000L) // re-read targets (enable/disable, new devices) every 15 min
        }
    }

    override fun onDestroy() {
        // The scanner is stopped before the scope is cancelled, so callbacks stop before pending
        // uploads are cancelled.
        scanner?.stop()
        scope.cancel()
        super.onDestroy()
    }
}
