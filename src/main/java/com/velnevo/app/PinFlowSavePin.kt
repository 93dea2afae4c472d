/*
 * Passes the entered PIN and Api.username to Security.setPin on Dispatchers.Default, suspending
 * until it returns.
 */
package com.velnevo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePinForUser(entered: String) = withContext(Dispatchers.Default) {
    Security.setPin(entered, Api.username)
}
