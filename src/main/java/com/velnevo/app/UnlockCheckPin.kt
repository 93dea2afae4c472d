/*
 * Runs Security.checkPin on Dispatchers.Default and returns its Boolean, just as pinFlowCheckPin
 * does.
 */
package com.velnevo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlockCheckPin(entered: String): Boolean = withContext(Dispatchers.Default) {
    Security.checkPin(entered)
}
