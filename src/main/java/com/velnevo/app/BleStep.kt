package com.velnevo.app

/** The BLE screen's steps: the scan list, or one advertisement under inspection. */
private sealed class BleStep {
    /**
     * Carries the one advertisement shown; Scan carries nothing.
     */
    data class Inspect(val adv: Adv) : BleStep()
    object Scan : BleStep()
}

/** The Bluetooth screen: scan for advertisements, inspect one, add it or open the device it is. */
@androidx.compose.runtime.Composable
fun BleScanScreen(onBack: () -> Unit, onOpen: (Int) -> Unit, onAuthLost: () -> Unit) {
    TODO("issue 7")
}
