package com.velnevo.app

/** The BLE screen's steps: the scan list, or one advertisement under inspection. */
private sealed class BleStep {
    /**
     * Carries the one advertisement shown; Scan carries nothing.
     */
    data class Inspect(val adv: Adv) : BleStep()
    object Scan : BleStep()
}
