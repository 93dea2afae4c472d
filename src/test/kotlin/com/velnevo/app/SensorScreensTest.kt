package com.velnevo.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A device added on the backend, as another phone of the same user would; its id. */
internal fun AppRule.add(name: String, mac: String, vendor: String = "EPT-LQ") =
    addDevice(JSONObject().put("product_code", vendor).put("mac", mac).put("name", name)).getInt("id")

/** Waits until the list holds an item with [text], scrolling to it as a finger would. */
internal fun ComposeTestRule.waitForItem(text: String) = waitUntil(10_000) {
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
}

/** Pull to refresh, as a finger does on the screen's scrolling content. */
internal fun ComposeTestRule.pullDown() = onNode(hasScrollAction()).performTouchInput { swipeDown() }

/** The sensor list and the sensor detail (the relay card has tests of its own). */
@RunWith(RobolectricTestRunner::class)
class SensorScreensTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun listPicksUpNewSensorsByButtonPullAndEvery30s() {
        app.signIn()
        app.add("Garden tank", "0a0000000001")
        app.launch()
        compose.waitForText("Garden tank")

        app.add("Barn tank", "0a0000000002")
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Barn tank")

        app.add("Shed meter", "0a0000000003", vendor = "EPT-FL")
        compose.pullDown()
        compose.waitForItem("Shed meter")
        // A Flow sensor shows its flow where a tank shows its gauge.
        compose.onNodeWithText("— L/min").assertExists()

        app.add("Cellar tank", "0a0000000004")
        compose.mainClock.advanceTimeBy(30_000)
        compose.waitForItem("Cellar tank")
    }

    @Test fun openingACloudSensorShowsItsLiveValuesAndRefreshes() {
        app.signIn()
        val id = app.add("Garden tank", "0a0000000001")
        app.launch()
        compose.waitForText("Garden tank")
        compose.onNodeWithText("Garden tank").performClick()

        // The stand-in never reaches the sensor cloud: status "never", no values.
        compose.waitForText("Not fetched yet. Pull down to refresh.")
        compose.onNodeWithText("Garden tank").assertExists()
        compose.onNodeWithText("0A:00:00:00:00:01").assertExists()
        compose.onNodeWithText("Cloud").assertExists()
        compose.onNodeWithText("Not fetched").assertExists()
        compose.onNodeWithText("Auto-refresh every 5 min", substring = true).assertExists()

        // Renamed elsewhere: the refresh every refresh_seconds (300 s for a cloud sensor) shows it.
        Api.patch("/api/devices/$id", JSONObject().put("name", "Big tank"))
        compose.mainClock.advanceTimeBy(300_000)
        compose.waitForText("Big tank")

        // Removed elsewhere: pulling to refresh says so above the last values.
        Backend.call("DELETE", "/api/devices/$id", token = Api.token)
        compose.pullDown()
        compose.waitForText("Device not found")
        compose.onNodeWithText("Big tank").assertExists()
    }
}
