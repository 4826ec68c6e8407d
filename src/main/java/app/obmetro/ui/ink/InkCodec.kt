package app.obmetro.ui.ink

import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.math.roundToInt

// Serializes strokes into one base64 text value: a version byte, then per
// stroke the tool ordinal, the 32-bit color, the width (1/10000 steps) and
// the points. Point coordinates are quantized to 1/1000 and written as
// zigzag varint deltas from the previous point; pressure is one byte in
// 1/100 steps.
//
// Malformed input, or input with another version byte, decodes to no strokes.
object InkCodec {
    private const val VERSION = 1

    fun encode(strokes: List<InkStroke>): String {
        val out = ByteArrayOutputStream()
        out.write(VERSION)
        out.varint(strokes.size)
        for (s in strokes) {
            out.write(s.tool.ordinal)
            val c = s.color.toInt()
            out.write(c ushr 24 and 0xFF)
            out.write(c ushr 16 and 0xFF)
            out.write(c ushr 8 and 0xFF)
            out.write(c and 0xFF)
            // Width is stored in 1/10000 steps, so 0.0025 becomes 25; negative widths clamp to 0
            // because the varint is read back as an unsigned count.
            out.varint((s.width * 10_000f).roundToInt().coerceAtLeast(0))
            out.varint(s.points.size)
            var px = 0
            var py = 0
            for (p in s.points) {
                val x = (p.x * 1000f).roundToInt()
                val y = (p.y * 1000f).roundToInt()
                // Deltas run from the previous point, and the first point's delta is from (0, 0).
                // Zigzag keeps small negative steps short.
                out.varint((x - px).zig())
                out.varint((y - py).zig())
                // Pressure is clamped so it fits one byte as 0..100; the decoder rejects anything
                // above 100.
                out.write((p.p.coerceIn(0f, 1f) * 100f).roundToInt())
                px = x
                py = y
            }
        }
        return Base64.getEncoder().withoutPadding().encodeToString(out.toByteArray())
    }

    fun decode(s: String): List<InkStroke> {
        return try {
            Reader(Base64.getDecoder().decode(s.trim())).readAll()
        } catch (e: Exception) {
            // malformed payloads decode to "no strokes", never crash
            emptyList()
        }
    }

    private fun ByteArrayOutputStream.varint(value: Int) {
        var v = value
        // ushr makes a negative value end after five bytes. 300 is written as 0xAC, 0x02.
        while (v and 0x7F.inv() != 0) {
            write((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        write(v)
    }

    /**
     * Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3.
     */
    private fun Int.zig() = (this shl 1) xor (this shr 31)
    private fun Int.unzig() = (this ushr 1) xor -(this and 1)

    private class Reader(val b: ByteArray) {
        var i = 0
        fun byte(): Int = b[i++].toInt() and 0xFF

        fun varint(): Int {
            var r = 0
            var shift = 0
            while (true) {
                val v = byte()
                r = r or ((v and 0x7F) shl shift)
                if (v < 0x80) break
                shift += 7
                // Five 7-bit groups cover 32 bits, so a longer run counts as malformed.
                require(shift < 35)
            }
            return r
        }

        // Every stroke or point takes at least one byte, so a larger count cannot be valid.
        // Rejecting it here also avoids sizing a huge list.
        fun count(): Int = varint().also { require(it in 0..b.size - i) }

        fun readAll(): List<InkStroke> {
            require(byte() == VERSION)
            // Any bytes left after the last stroke make the whole payload invalid.
            return List(count()) {
                // An unknown tool ordinal throws, and decode turns that into no strokes.
                val tool = InkTool.entries[byte()]
                var color = 0
                repeat(4) { color = (color shl 8) or byte() }
                val width = varint() / 10_000f
                var px = 0
                var py = 0
                InkStroke(
                    tool = tool,
                    color = color.toLong() and 0xFFFFFFFFL,
                    width = width,
                    points = List(count()) {
                        // The running sums undo the encoder's deltas.
                        px += varint().unzig()
                        py += varint().unzig()
                        val pressure = byte()
                        require(pressure <= 100)
                        InkPoint(px / 1000f, py / 1000f, pressure / 100f)
                    },
                )
            }.also { require(i == b.size) }
        }
    }
}
