package com.velnevo.app

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Re-locks the app when it comes back from the background after more
 * than [RELOCK_AFTER_MS].
 */
object AppLock {
    const val RELOCK_AFTER_MS = 60_000L
    /**
     * Zero until the first onStop, so a cold start never locks; elapsedRealtime keeps counting
     * through sleep and wall-clock changes.
     */
    private var stoppedAt = 0L
    var lockNow by mutableStateOf(false)

    fun onStop() { stoppedAt = SystemClock.elapsedRealtime() }

    fun onStart() {
        // Only when a PIN is set and a session token exists.
        if (stoppedAt > 0 &&
            SystemClock.elapsedRealtime() - stoppedAt > RELOCK_AFTER_MS &&
            Security.pinSet && Api.token != null
        ) lockNow = true
    }
}
