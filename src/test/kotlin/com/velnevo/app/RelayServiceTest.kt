/*
 * Tests RelayService by starting it directly with buildService, driving the main looper and
 * observing three things: the last notification's text, the shadow scanner's active scans and the
 * backend's stored ble record. relaying sets up the usual state (permissions, sign-in, background
 * preference, one relay sensor) and waits until the notification says scanning has begun. Backend
 * answers arrive from other threads, so waitFor alternates idling the looper with real sleeps
 * until its condition holds or ten seconds pass. started keeps the last created service so a test
 * can destroy it directly.
 */
package com.velnevo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so each read returns the scans registered at that moment.
     */
    private val scans get() =
        shadowOf(app.ctx.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner).activeScans
    /**
     * Yields an empty string when no notification exists, so the startsWith and equality checks
     * simply fail instead of throwing.
     */
    private val status get() = shadowOf(app.ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""

    /** Runs the main looper (the service's loop) until [done], for network answers that arrive off it. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline uses wall-clock time because the answers it waits for come from other
        // threads, not from looper time.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs whatever the service and the network answers have posted to the main looper so
            // far.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The failure message carries the current notification text, which shows the state the
            // service reached.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; notification: $status" }
            Thread.sleep(20)
        }
    }

    /**
     * "bluetooth" gives connection mode ble_relay and any other method gives cloud; only the
     * former is a sensor the relay should scan for.
     */
    private fun addSensor(sensor: FakeSensor, method: String = "bluetooth") = app.addDevice(JSONObject()
        .put("product_code", "EPT-LQ").put("mac", sensor.mac).put("name", "Cellar tank").put("add_method", method)
        .put("connection_mode", if (method == "bluetooth") "ble_relay" else "cloud")).getInt("id")

    private lateinit var started: RelayService
    /**
     * Runs onCreate, then onStartCommand with flags 0 and startId 1, and remembers the instance in
     * started.
     */
    private fun startService() = Robolectric.buildService(RelayService::class.java).create().startCommand(0, 1).get()
        .also { started = it }

    private fun ble(id: Int) = Backend.call("GET", "/api/devices/$id", token = Api.token).getJSONObject("ble")

    private fun relaying(sensor: FakeSensor): Int {
        FakeSensor.phoneReady()
        app.signIn()
        RelayPrefs.background = true
        val id = addSensor(sensor)
        startService()
        // A prefix match, because the same notification later ends with the upload count (see "1
        // uploads" below).
        waitFor("the scan") { status.startsWith("Relaying 1 sensor(s)") }
        return id
    }

    private fun hexOf(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    // Each test has its own MAC: RelayPrefs keeps its upload times for the whole run.
    @Test fun relaysTheEnabledSensorsAdvertsToTheBackend() {
        val sensor = FakeSensor("11:22:33:44:55:01")
        val id = relaying(sensor)
        // single() requires exactly one active scan, and its filters must name only this sensor's
        // MAC.
        assertEquals(listOf(sensor.mac), scans.map { s -> s.scanFilters().map { it.deviceAddress } }.single())
        assertEquals(1, sensor.advertise(1200))
        waitFor("the upload") { status.endsWith("1 uploads") }
        val adv = ble(id).getJSONObject("last_adv")
        assertEquals(hexOf(sensor.record(1200)), adv.getString("raw_hex"))
        assertEquals(-60, adv.getInt("rssi"))
    }

    @Test fun anAdvertInsideTheIntervalIsNotUploaded() {
        val sensor = FakeSensor("11:22:33:44:55:02")
        val id = relaying(sensor)
        sensor.advertise(1200)
        waitFor("the first upload") { ble(id).optInt("adv_count") == 1 }
        // Advances the looper clock by 20 s, so the next advertisement falls inside the 30 s
        // interval after the first upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)) // the backend's interval is 30 s
        // The scan still hears it; the final adv_count of 2 shows this 1300 advertisement was
        // never uploaded.
        assertEquals(1, sensor.advertise(1300))
        // 20 + 11 = 31 s, past the 30 s interval, so the 1400 advertisement is uploaded and
        // becomes last_adv.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        sensor.advertise(1400)
        waitFor("the second upload") { ble(id).optInt("adv_count") >= 2 }
        assertEquals(2, ble(id).optInt("adv_count"))
        assertEquals(hexOf(sensor.record(1400)), ble(id).getJSONObject("last_adv").getString("raw_hex"))
    }

    @Test fun withNoRelayedSensorsItSaysSoAndDoesNotScan() {
        FakeSensor.phoneReady()
        app.signIn()
        RelayPrefs.background = true
        // One cloud sensor and one relay sensor switched off in RelayPrefs: neither should lead to
        // a scan.
        addSensor(FakeSensor("11:22:33:44:55:03"), method = "cloud")
        RelayPrefs.set(app.ctx, addSensor(FakeSensor("11:22:33:44:55:04")), false)
        val service = startService()
        waitFor("the device list") { status == "No sensors have Bluetooth relay switched on" }
        assertTrue(scans.isEmpty())
        // With nothing to scan, the service stays running instead of stopping itself.
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test fun withThePreferenceOffItStopsItself() {
        FakeSensor.phoneReady()
        app.signIn()
        RelayPrefs.background = false
        val service = startService()
        // The test expects the stop after a single pass of the main looper, with no network wait.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(scans.isEmpty())
    }

    @Test fun aRejectedSessionStopsIt() {
        FakeSensor.phoneReady()
        app.signIn()
        RelayPrefs.background = true
        addSensor(FakeSensor("11:22:33:44:55:05"))
        // The test endpoint rejects the current token, so the service's first backend call fails.
        Backend.call("POST", "/api/test/expire", token = Api.token)
        val service = startService()
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
        assertEquals("Session ended — open VelneVo to sign in", status)
        assertTrue(scans.isEmpty())
    }

    @Test fun aStopWhileTheDeviceListReloadsLeavesNoScan() {
        relaying(FakeSensor("11:22:33:44:55:06"))
        // Fifteen minutes of looper time brings the next cycle's device-list request, which is
        // still unanswered when onDestroy runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15)) // the next cycle asks for the list
        started.onDestroy()
        // Gives the pending answer real time to arrive after the destroy; it must not start a
        // scan.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } // its answer arrives
        assertTrue(scans.isEmpty())
    }

    @Test fun theAccountSwitchStopsAndStartsIt() {
        FakeSensor.phoneReady()
        app.signIn()
        RelayPrefs.background = true
        val scenario = app.launch()
        val shadowApp = shadowOf(app.ctx as android.app.Application)
        // Launching with the preference on starts the service; nextStartedService consumes that
        // recorded start.
        assertEquals(RelayService::class.java.name, shadowApp.nextStartedService?.component?.className)
        compose.onNodeWithContentDescription("Account").performClick()
        val switch = compose.onNode(isToggleable() and hasAnySibling(hasText("Bluetooth relay in background"))).performScrollTo()
        switch.performClick()
        assertEquals(RelayService::class.java.name, shadowApp.nextStoppedService?.component?.className)
        assertFalse(RelayPrefs.background)

        switch.performClick()
        // Switching back on first asks for permissions, so no start is recorded until the answer
        // comes.
        assertEquals(null, shadowApp.nextStartedService) // not before the permission answer
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertTrue(Manifest.permission.BLUETOOTH_SCAN in asked.requestedPermissions)
            // The notification permission is refused; the Bluetooth ones were already granted.
            val answers = asked.requestedPermissions.map {
                if (it == Manifest.permission.POST_NOTIFICATIONS) PackageManager.PERMISSION_DENIED
                else PackageManager.PERMISSION_GRANTED
            }.toIntArray()
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers)
        }
        compose.waitForIdle()
        assertEquals(RelayService::class.java.name, shadowApp.nextStartedService?.component?.className)
        assertTrue(RelayPrefs.background)
    }
}
