/*
 * Tests the Bluetooth scan-and-add flow of the app against Robolectric's Bluetooth shadows and the
 * backend. FakeSensor prepares the phone and broadcasts adverts; its advertise call returns a
 * number the tests expect to be 1 while a scan is running and 0 when none is. FakeGattSensor
 * answers the probe connection. Each test calls phoneReady and signIn before openScan launches the
 * activity, and calls gatt.answer before any probe. After acting through the screen, tests check
 * both the displayed text and what Backend.call reads back for devices and diagnostic logs.
 */
package com.velnevo.app

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleScanTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * JUnit creates a new instance of the class for each test, so every test gets its own sensor
     * and its own GATT peer.
     */
    private val sensor = FakeSensor()
    /**
     * The GATT peer is built on the sensor's own address, so the probe connects to the device the
     * scan heard.
     */
    private val gatt = FakeGattSensor(sensor.mac)
    /**
     * This is a getter rather than a stored value, so the adapter is looked up from the
     * application context each time it is used.
     */
    private val adapter get() = app.ctx.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Two lower-case hex digits per byte with no separator; negative bytes format unsigned, so the
     * bytes 0x0A and 0xFF give "0aff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * Returns the scenario so a test can later move its lifecycle or press Back.
     */
    private fun openScan() = app.launch().also {
        compose.onNodeWithContentDescription("Add a device").performClick()
        compose.onNodeWithText("Scan Bluetooth").performClick()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Scans, hears the sensor and opens its advert. */
    private fun inspect() {
        compose.waitForText("Stop scan")
        // Exactly one advert must reach the running scan; the row then shows the distance decoded
        // from 1500.
        assertEquals(1, sensor.advertise(1500))
        compose.waitForText("distance 1500 mm")
        // Tapping the advertised name opens the advert's detail screen.
        click("Level_Sensor")
    }

    private fun devices() = itemsList(Backend.call("GET", "/api/devices", token = Api.token))
    /**
     * Takes the final entry of the diagnostics list returned for this user.
     */
    private fun lastLog() = itemsList(Backend.call("GET", "/api/ble/diagnostics", token = Api.token)).last()

    @Test fun scanListsTheSensorWithItsDecodedDistance() {
        FakeSensor.phoneReady(); app.signIn()
        openScan()
        compose.waitForText("Stop scan")
        sensor.advertise(1500)
        compose.waitForText("distance 1500 mm")
        // The row joins the address, the signal strength and how many adverts were heard, here
        // one.
        compose.onNodeWithText("AA:BB:CC:DD:EE:FF · -60 dBm · heard 1×").assertExists()
        compose.onNodeWithText("Sensor").assertExists()
    }

    @Test fun probingShowsBatteryAndLiveLevelAndAddingUploadsThem() {
        FakeSensor.phoneReady(); app.signIn(); gatt.answer()
        openScan()
        inspect()
        click("Probe over Bluetooth")
        compose.waitForText("Listening for notifications")
        gatt.notifyLevel(1480)
        compose.waitForText("Live: distance 1480 mm")
        // The battery reading is expected only after the listening period, which runs on the
        // compose main clock rather than the system clock.
        compose.mainClock.advanceTimeBy(15_000) // the probe's 15 s of listening
        compose.waitForText("Battery 87%")
        compose.onNodeWithText("manufacturer: Velne Labs").assertExists()
        click("Send the diagnostic log with it")
        click("Add this sensor")
        compose.waitForText("Bluetooth values")
        val d = devices().single()
        // The stored address is lower-case with no separators, and the connection mode records
        // that the device was added through the phone's Bluetooth relay.
        assertEquals(listOf("bluetooth", "ble_relay", "Level_Sensor", "aabbccddeeff", "EPT-LQ"),
            listOf("add_method", "connection_mode", "name", "mac", "product_code").map { d.getString(it) })
        val ble = d.getJSONObject("ble")
        assertEquals(87, ble.getInt("battery"))
        // The live notification of 1480 mm is stored as 1.48 m.
        assertEquals(1.48, ble.getJSONObject("level").getDouble("distance_m"), 1e-9)
        // The stored raw advert is the inspected 1500 mm record, not the later live reading.
        assertEquals(hex(sensor.record(1500)), ble.getJSONObject("last_adv").getString("raw_hex"))
        // Ticking "Send the diagnostic log with it" attaches the uploaded log to the new device's
        // id.
        assertEquals(d.getInt("id"), lastLog().getInt("device_id"))
    }

    @Test fun aMacTheAccountHasOpensThatDeviceInsteadOfAddingOne() {
        FakeSensor.phoneReady(); app.signIn()
        // The scanned address shows as AA:BB:CC:DD:EE:FF and is held by the backend as
        // aabbccddeeff, so the advert matches this existing device.
        val id = app.addDevice(JSONObject().put("product_code", "EPT-FL").put("mac", "aabbccddeeff").put("name", "Garden flow")).getInt("id")
        openScan()
        inspect()
        compose.waitForText("already in your account")
        click("Send the diagnostic log with it")
        click("Open existing")
        compose.waitForText("Garden flow")
        // Still one device with the same id: opening the existing device changes its connection
        // mode to ble_relay instead of creating a second device.
        val d = devices().single()
        assertEquals(id, d.getInt("id"))
        assertEquals("ble_relay", d.getString("connection_mode"))
        assertEquals(id, lastLog().getInt("device_id"))
    }

    @Test fun anEndedSessionWhenOpeningAnAdvertGoesToSignIn() {
        FakeSensor.phoneReady(); app.signIn()
        openScan()
        compose.waitForText("Stop scan")
        sensor.advertise(1500)
        compose.waitForText("distance 1500 mm")
        // The token is expired only after the advert is listed, so the rejection happens when the
        // advert is opened.
        Backend.call("POST", "/api/test/expire", token = Api.token)
        click("Level_Sensor")
        compose.waitForText("Your session has ended")
    }

    @Test fun scanProblemsShowAndNoScanRunsUntilTheyAreFixed() {
        FakeSensor.phoneReady(bluetoothOn = false); app.signIn()
        val screen = openScan()
        compose.waitForText("Bluetooth is switched off")
        compose.onNodeWithText("Start scan").assertIsNotEnabled()
        // With Bluetooth off no scan runs, so the advert reaches nothing.
        assertEquals(0, sensor.advertise(1500))
        // Back from the Bluetooth settings: the screen checks again and scans.
        shadowOf(adapter).setEnabled(true)
        // Passing through STARTED into RESUMED runs the screen's resume path, which checks
        // Bluetooth again and starts scanning.
        screen.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Stop scan")
        // The failure is delivered straight to the callback of the single active scan; the screen
        // must show the reason and offer "Start scan" again.
        shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanCallback()!!
            .onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        compose.waitForText("Bluetooth couldn't register the scan")
        compose.onNodeWithText("Start scan").assertExists()
    }

    @Test fun backDuringAProbeClosesTheConnectionAndScansAgain() {
        FakeSensor.phoneReady(); app.signIn(); gatt.answer()
        val screen = openScan()
        inspect()
        click("Probe over Bluetooth")
        compose.waitForText("Listening for notifications")
        // Back is sent through the activity's dispatcher on its own thread while the probe is
        // still listening.
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Stop scan")
        // Exactly one GATT connection was opened to the sensor, and Back must have closed it.
        val connection = shadowOf(adapter.getRemoteDevice(sensor.mac)).bluetoothGatts.single()
        assertTrue(shadowOf(connection).isClosed)
        // The scan that resumes hears a fresh advert.
        assertEquals(1, sensor.advertise(1400))
    }

    @Test fun theLogIsSharedThroughTheChooserAndSentToVelneVo() {
        FakeSensor.phoneReady(); app.signIn()
        openScan()
        inspect()
        click("Share log")
        val chooser = shadowOf(app.ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent; the file travels as that inner intent's stream
        // extra.
        @Suppress("DEPRECATION") val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.velnevo.app.updates", "${uri.scheme}://${uri.authority}")
        click("Send log to VelneVo")
        compose.waitForText("Diagnostic log sent")
        val stored = lastLog()
        assertEquals(sensor.mac, stored.getString("mac"))
        assertTrue(stored.getString("text").contains("ADV mac=${sensor.mac}"))
        // Integer division drops the remainder, so a stored size of 2345 bytes must appear as "(2
        // kB)".
        compose.onNodeWithText("(${stored.getInt("size") / 1000} kB)", substring = true).assertExists()
    }
}
