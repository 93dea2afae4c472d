/*
 * Lists the three PIN actions: setup, change and removal.
 */
package com.velnevo.app

enum class PinMode {
    Setup,
    Change,
    Remove,
}
