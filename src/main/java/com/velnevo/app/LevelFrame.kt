package com.velnevo.app

/** One decoded level frame — from the advertisement or the GATT notification. */
data class LevelFrame(
    val kind: String,              // "adv" or "gatt"
    val layout: String?,           // adv only: mfg AD type and offset shift used, e.g. "15ff+2"
    val mac: String?,
    val model: String?,
    val distanceRaw: Long,         // mm
    val pitch: Int,
    val roll: Int,
    val temperatureC: Double?,
    val batteryMv: Int?,
    val batteryRaw: Int?,
) { val distanceM: Double get() = distanceRaw / 1000.0 }
