/*
 * Drives the sensor detail's relay card through the UI. openBluetoothSensor signs in, registers a
 * relay-mode sensor on the backend, launches the app and taps the sensor. One test checks that a
 * FakeSensor advertisement reaches both the screen and the backend. The other checks that, without
 * permission, the card explains why and no scan hears the advertisement.
 */
package com.velnevo.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayCardTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val sensor = FakeSensor()

    /**
     * The device is added before launch so the first list already shows it; the returned id lets a
     * test fetch the backend's record.
     */
    private fun openBluetoothSensor(): Int {
        app.signIn()
        val id = app.addDevice(JSONObject().put("product_code", "EPT-LQ").put("mac", sensor.mac).put("name", "Cellar tank")
            .put("add_method", "bluetooth").put("connection_mode", "ble_relay")).getInt("id")
        app.launch()
        compose.waitForText("Cellar tank")
        compose.onNodeWithText("Cellar tank").performClick()
        return id
    }

    @Test fun relayHearsTheSensorAndUploadsIt() {
        FakeSensor.phoneReady()
        val id = openBluetoothSensor()
        compose.waitForText("Listening")
        // advertise counts the active scans whose filters match, so 1 means exactly one scan was
        // listening for this MAC.
        assertEquals(1, sensor.advertise(1200))
        compose.waitForText("distance 1200 mm")
        compose.waitForText("1 uploads")
        val ble = Backend.call("GET", "/api/devices/$id", token = Api.token).getJSONObject("ble")
        // The backend's raw_hex must equal the lowercase hex of the same record bytes, so the
        // advertisement was uploaded byte for byte.
        assertEquals(sensor.record(1200).joinToString("") { "%02x".format(it) }, ble.getJSONObject("last_adv").getString("raw_hex"))
    }

    @Test fun withoutThePermissionTheCardSaysWhyAndNoScanStarts() {
        FakeSensor.phoneReady(granted = false)
        openBluetoothSensor()
        compose.waitForText("Nearby devices permission")
        compose.onNodeWithText("Fix this").performScrollTo()
        // 0 means no scan was registered to hear it.
        assertEquals(0, sensor.advertise(1200))
    }
}
