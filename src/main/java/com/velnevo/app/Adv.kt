package com.velnevo.app

/** One parsed advertisement sample. */
data class Adv(
    val address: String,
    val name: String?,
    val rssi: Int,
    /** Raw ScanRecord bytes (incl. AD structure). */
    val raw: ByteArray,
    /** Manufacturer-specific data: company id -> payload. */
    val mfg: Map<Int, ByteArray>,
    /** Advertised service UUIDs. */
    val serviceUuids: List<String>,
    /** Service-data: uuid key -> payload. */
    val serviceData: Map<String, ByteArray>,
    val seenAt: Long,
    val count: Int = 1
) {
    /** Decoded level frame, computed on first access. */
    val frame: LevelFrame? by lazy { LevelDecode.adv(raw, address) }

    val hasLevelService: Boolean
        get() = serviceUuids.any { it.equals(LEVEL_SERVICE.toString(), ignoreCase = true) }
    val looksLikeSensor: Boolean
        get() = name?.startsWith("Level_Sensor", ignoreCase = true) == true ||
            hasLevelService || frame != null
    val hasMfg: Boolean get() = mfg.isNotEmpty()

    /** Human log line: "ADV mac=<addr> rssi=<rssi> name=<name> raw=<hex> …". */
    fun describe(): String = buildString {
        append("ADV mac=").append(address)
        append(" rssi=").append(rssi)
        append(" name=").append(name ?: "-")
        append(" raw=").append(hex(raw))
        for ((id, b) in mfg) append(" mfg[0x%04X]=%s".format(id, hex(b)))
        if (serviceUuids.isNotEmpty()) append(" uuids=").append(serviceUuids.joinToString(","))
        for ((u, b) in serviceData) append(" svcData[").append(u).append("]=").append(hex(b))
        frame?.let { f -> append(" DECODED[").append(f.layout).append("] ")
            .append(LevelDecode.describe(f)) }
    }
}
