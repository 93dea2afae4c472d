/*
 * Tests the device forms: sensor settings with unit conversion, editing name and MAC with
 * confirmation and removal, and adding a sensor by vendor and MAC. Each test acts only through the
 * screen. It then reads the device or its settings back through Backend.call to check what was
 * stored, since the screen alone could show values the backend refused. The helpers find fields by
 * their label and replace their whole text. They also confine a click to an open dialog when the
 * same label appears both on the form and in the dialog. openSensor sets up the common start:
 * signed in, one device added through app.add, and that device's detail screen open.
 */
package com.velnevo.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sensor settings, edit device, add device by vendor and MAC. */
@RunWith(RobolectricTestRunner::class)
class DeviceFormsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Matches a node that accepts text and carries the label among its texts, so a field is found
     * by its label whatever is typed in it.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Clearing first makes the typed text replace the field's content instead of being appended to
     * it.
     */
    private fun type(label: String, text: String) = field(label).performScrollTo().run { performTextClearance(); performTextInput(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * A dialog's "Save" or "Remove" has the same text as the form's button underneath, so the
     * match is limited to nodes inside a dialog.
     */
    private fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun device(id: Int) = Backend.call("GET", "/api/devices/$id", token = Api.token)
    private fun list() = itemsList(Backend.call("GET", "/api/devices", token = Api.token)).map { it.getString("name") }

    /** Signs in with one sensor, starts the app and opens that sensor's detail screen. */
    private fun openSensor(name: String = "Garden tank"): Int {
        app.signIn()
        val id = app.add(name, "0a0000000001")
        app.launch()
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        // This text appears on the detail screen, which shows the screen has opened for the new
        // device.
        compose.waitForText("Not fetched yet")
        return id
    }

    @Test fun settingsConvertLengthsWithTheUnitAndSaveShowsTheSensorsAnswer() {
        val id = openSensor()
        click("Sensor settings  (coming soon)")
        compose.waitForText("Tank shape & size")
        type("Length (m)", "2.5")
        type("Empty distance (m)", "1.2")
        type("Full distance (m)", "0.3")
        // Switching to cm multiplies each length by 100: 2.5 m becomes 250.0, 1.2 m becomes 120.0
        // and 0.3 m becomes 30.0.
        click("cm")
        field("Length (cm)").assertTextContains("250.0")
        field("Empty distance (cm)").assertTextContains("120.0")
        field("Full distance (cm)").assertTextContains("30.0")

        click("Save")
        // A cloud sensor: the stand-in can't reach the sensor cloud, and the screen says so.
        compose.waitForText("Sensor update failed: The EPT sensor cloud can't be reached")
        // The settings are stored in the chosen display unit even though the update to the sensor
        // itself failed.
        val v = Backend.call("GET", "/api/devices/$id/settings", token = Api.token).getJSONObject("values")
        assertEquals("cm", v.getString("display_unit"))
        assertEquals(250.0, v.getDouble("length"), 1e-9)
        assertEquals(30.0, v.getDouble("fullDistance"), 1e-9)

        // The backend refuses a full distance beyond the empty one; the form keeps what was typed.
        type("Full distance (cm)", "150")
        click("Save")
        compose.waitForText("The full distance must be less than the empty distance")
        field("Full distance (cm)").assertTextContains("150")
    }

    @Test fun editSavesANewNameThatTheListShows() {
        val id = openSensor()
        click("Edit name / location / notes  (coming soon)")
        compose.waitForText("Model (optional)")
        type("Name", "Rain barrel")
        click("Save")
        compose.waitForText("Device details saved.")
        assertEquals("Rain barrel", device(id).getString("name"))
        // The first Back leaves the edit form and the second leaves the detail screen; the list
        // must then show the new name.
        Espresso.pressBack()
        Espresso.pressBack()
        compose.waitForText("My sensors")
        compose.waitForText("Rain barrel")
    }

    @Test fun editRefusesABadMacAsksBeforeAChangeAndRemovesAfterConfirming() {
        val id = openSensor()
        // A second device means the later removal leaves a non-empty list to check.
        app.add("Barn tank", "0a0000000002")
        click("Edit name / location / notes  (coming soon)")
        val mac = "ESP MAC address (12 hex characters)"
        compose.waitForText(mac)

        // Dashes are accepted as separators; the confirmation shows the address in colon form, and
        // the backend stores it lower-case without separators.
        type(mac, "a1-b2-c3-d4-e5-f6")
        compose.waitForText("MAC will change")
        click("Save")
        compose.waitForText("Change MAC to A1:B2:C3:D4:E5:F6?")
        // Until the dialog is confirmed, the backend still holds the old MAC.
        assertEquals("0a0000000001", device(id).getString("mac"))
        clickInDialog("Save")
        compose.waitForText("Device details saved.")
        assertEquals("a1b2c3d4e5f6", device(id).getString("mac"))

        // Not a MAC: refused at once, with no question about it and no earlier success left showing.
        type(mac, "12:34")
        click("Save")
        compose.waitForText("A MAC has 12 hex digits")
        compose.onNode(isDialog()).assertDoesNotExist()
        compose.onNodeWithText("Device details saved.").assertDoesNotExist()
        assertEquals("a1b2c3d4e5f6", device(id).getString("mac"))

        click("Remove")
        compose.waitForText("Remove Garden tank?")
        // The removal dialog has not deleted anything yet; both devices are still stored, in the
        // order they were added.
        assertEquals(listOf("Garden tank", "Barn tank"), list())
        clickInDialog("Remove")
        // After removal the app returns to the list, where only the other device remains.
        compose.waitForText("Barn tank")
        compose.onNodeWithText("Garden tank").assertDoesNotExist()
        assertEquals(listOf("Barn tank"), list())
    }

    @Test fun addByVendorAndMacCreatesTheSensorAndOpensIt() {
        app.signIn()
        app.launch()
        compose.waitForText("No sensors yet")
        click("Add a sensor")
        compose.waitForText("EPT Liquid")
        type("MAC ID", "12:34:56")
        // "12:34:56" has six hex digits, so the form shows its hint and keeps the add button
        // disabled.
        compose.onNodeWithText("That doesn't look like a MAC ID", substring = true).assertExists()
        compose.onNodeWithText("Add device").assertIsNotEnabled()

        type("MAC ID", "AA:BB:CC:DD:EE:01")
        type("Name (optional)", "Pond")
        // The button must be enabled before the click, which shows the colon-separated
        // twelve-digit MAC is accepted.
        compose.onNodeWithText("Add device").performScrollTo().assertIsEnabled().performClick()
        compose.waitForText("Not fetched yet. Pull down to refresh.")
        compose.onNodeWithText("Pond").assertExists()
        val d = itemsList(Backend.call("GET", "/api/devices", token = Api.token)).single()
        // The first vendor gives product EPT-LQ of type Liquid, added as a cloud device, with the
        // MAC normalised to lower-case.
        assertEquals(listOf("Pond", "aabbccddee01", "EPT-LQ", "Liquid", "cloud"),
            listOf("name", "mac", "product_code", "device_type", "connection_mode").map { d.getString(it) })
    }

    @Test fun aVendorWithSeveralTypesShowsTheTypeChipsWhenTheBackendAsks() {
        app.signIn()
        app.launch()
        compose.waitForText("My sensors")
        // With a device list on screen, adding starts from the top bar action rather than the
        // empty-list button.
        compose.onNodeWithContentDescription("Add a device").performClick()
        compose.waitForText("EPT Multi")
        click("EPT Multi")
        type("MAC ID", "aabbccddee02")
        // No type choice is shown until the backend asks for one.
        compose.onNodeWithText("Flow").assertDoesNotExist()
        click("Add device")
        // The backend's request brings up the type chips, with Liquid preselected.
        compose.waitForText("Choose Liquid or Flow")
        compose.onNodeWithText("Sensor type: Liquid").assertExists()
        click("Flow")
        click("Add device")
        // A Flow device opens with the pulse-count reading, and the backend stores the chosen
        // type.
        compose.waitForText("Pulse count")
        assertEquals("Flow", itemsList(Backend.call("GET", "/api/devices", token = Api.token)).single().getString("device_type"))
    }
}
