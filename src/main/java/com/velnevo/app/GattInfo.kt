package com.velnevo.app

/**
 * Result of a GATT probe: discovered services, device information, battery,
 * the first notifications received and, if one could be decoded, the level frame.
 */
data class GattInfo(
    val ok: Boolean,
    val error: String?,
    val services: List<String>,
    val dis: Map<String, String>,
    val batteryPct: Int?,
    val batteryRaw: String?,
    val firstNotify: Map<String, String>,
    val notifyService: Map<String, String> = emptyMap(),
    val level: LevelFrame? = null,
)
