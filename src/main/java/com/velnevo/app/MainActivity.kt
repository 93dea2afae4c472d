package com.velnevo.app

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Both must be initialised before the background flag and token are read below.
        Api.init(this)
        RelayPrefs.init(this)
        // Start the background relay service if it is enabled and a session token exists.
        if (RelayPrefs.background && Api.token != null) RelayService.start(this)
        setContent { VelnevoApp() }
    }

    // App lock: onStart/onStop track foreground visibility.
    override fun onStart() { super.onStart(); AppLock.onStart() }
    override fun onStop() { super.onStop(); AppLock.onStop() }
}
