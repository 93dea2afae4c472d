/*
 * Decodes level-sensor readings from raw bytes into LevelFrame values, keeping no state.
 * Advertisement records are split into manufacturer-specific payloads by mfgPayloads. adv then
 * scans those for a block whose embedded address matches the wanted MAC, trying two offsets for
 * each recognised header. notify reads a fixed little-endian GATT frame, and describe renders
 * either kind of frame as one text line.
 */
package com.velnevo.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/** BLE advertisement (manufacturer types 0x15ff/0xffff/0xbeef) and GATT notify decoders. */
object LevelDecode {
    /**
     * Reads two bytes little-endian, so bytes 0x34, 0x12 give 0x1234.
     */
    private fun u16(b: ByteArray, o: Int): Int = ((b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8))
    /**
     * Sign-extends the unsigned value, so 0xFFFF becomes -1.
     */
    private fun s16(b: ByteArray, o: Int): Int = u16(b, o).let { if (it >= 0x8000) it - 0x10000 else it }

    /** Manufacturer-specific (0xff) AD record payloads, whatever its type byte. */
    fun mfgPayloads(rec: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        var i = 0
        while (i < rec.size) {
            val len = rec[i].toInt() and 0xFF
            // A zero length or a record running past the buffer stops parsing, so truncated data
            // yields only the earlier payloads.
            if (len == 0 || i + 1 + len > rec.size) break
            // The copy skips the length and type bytes, so each payload starts with the two header
            // bytes that adv checks.
            if ((rec[i + 1].toInt() and 0xFF) == 0xFF) out += rec.copyOfRange(i + 2, i + 1 + len)
            i += len + 1
        }
        return out
    }

    /** Match an advertised distance block for [advMac], trying each known layout and offset shift. */
    fun adv(rec: ByteArray, advMac: String): LevelFrame? {
        val want = advMac.uppercase()
        for (m in mfgPayloads(rec)) {
            if (m.size < 2) continue
            val h = "%02x%02x".format(m[0], m[1])
            // Each pair is an offset shift and its layout label; for "beef" the shifted offset is
            // tried first.
            val shifts = when (h) {
                "15ff", "ffff" -> listOf(0 to h, 2 to "$h+2")
                "beef" -> listOf(2 to "beef", 0 to "beef-base")
                else -> emptyList()
            }
            for ((sh, lay) in shifts) {
                // Twenty bytes from the shift cover the MAC through the battery field, which ends
                // at sh+19.
                if (m.size < sh + 20) continue
                // The address bytes are stored reversed, so they are flipped and printed as
                // uppercase hex to compare with want.
                val mac = m.copyOfRange(sh + 2, sh + 8).reversedArray()
                    .joinToString(":") { "%02X".format(it) }
                if (mac != want) continue
                val model = when (m[sh + 8].toInt() and 0xFF) { 1 -> "LPG2412_BCAST"; 2 -> "LPG2608_BCAST_4G"; else -> null }
                return LevelFrame(
                    kind = "adv", layout = lay, mac = mac, model = model,
                    distanceRaw = u16(m, sh + 10).toLong(), pitch = s16(m, sh + 12), roll = s16(m, sh + 14),
                    temperatureC = s16(m, sh + 16) / 10.0, batteryMv = u16(m, sh + 18), batteryRaw = null,
                )
            }
        }
        return null
    }

    /** GATT notify frame (little-endian): `<i distance_mm><h pitch><h roll><h battery_raw>`. */
    fun notify(v: ByteArray): LevelFrame? {
        // The frame needs 4+2+2+2 bytes, and any extra trailing bytes are ignored.
        if (v.size < 10) return null
        val bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN)
        return LevelFrame(
            kind = "gatt", layout = null, mac = null, model = null,
            distanceRaw = bb.int.toLong(), pitch = bb.short.toInt(), roll = bb.short.toInt(),
            temperatureC = null, batteryMv = null, batteryRaw = bb.short.toInt(),
        )
    }

    fun describe(f: LevelFrame): String = buildString {
        // distanceM divides by 1000, so 1523 mm shows as 1.523 m.
        append("distance ${f.distanceRaw} mm (%.3f m before LPG/tank rules)".format(f.distanceM))
        append(" \u00b7 pitch ${f.pitch} \u00b7 roll ${f.roll}")
        f.temperatureC?.let { append(" \u00b7 %.1f \u00b0C".format(it)) }
        f.batteryMv?.let { append(" \u00b7 battery $it mV (%.2f V)".format(it / 1000.0)) }
        f.batteryRaw?.let { append(" \u00b7 battery raw $it") }
        f.model?.let { append(" \u00b7 $it") }
    }
}
