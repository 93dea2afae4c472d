/*
 * Checks the first screen after launch: with no session the sign-in form shows at once, while a
 * saved session leads to the sensor list's empty state, which needs waitForText because the list
 * loads from the backend first.
 */
package com.velnevo.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun coldStartWithoutSessionShowsSignIn() {
        app.launch()
        compose.onNodeWithText("Sign in to VelneVo").assertIsDisplayed()
    }

    @Test fun savedSessionOpensTheSensorList() {
        app.signIn()
        app.launch()
        compose.waitForText("No sensors yet")
    }
}
