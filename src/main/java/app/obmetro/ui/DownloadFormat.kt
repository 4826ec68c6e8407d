/*
 * Turns byte counts, speeds, progress pairs and fractions into Turkish-locale text, using
 * 1024-based units and a comma as the decimal separator.
 */
package app.obmetro.ui

import java.util.Locale
import kotlin.math.roundToInt

// ─────────────────────────────────────────────────────────────────────────────
//  İndirme menüsü — biçim yardımcıları
//  Bayt / hız / ilerleme metni üretir.
// ─────────────────────────────────────────────────────────────────────────────

private val TR: java.util.Locale = java.util.Locale.forLanguageTag("tr-TR")
private const val KB = 1024.0
private const val MB = KB * KB
private const val GB = KB * KB * KB

/** Okunur bayt metni: 1,2 GB · 845 KB · 0 B. */
fun formatBytes(b: Long): String = if (b <= 0L) "0 B" else {
    val (div, unit) = when {
        b >= GB -> GB to "GB"; b >= MB -> MB to "MB"; b >= KB -> KB to "KB"; else -> 1.0 to "B"
    }
    if (unit == "B") "$b B" else "${(b / div).num()} $unit"
}

/**
 * Values of 100 or more drop the decimal and smaller ones keep one, so 1.2 becomes "1,2" under the
 * Turkish locale.
 */
private fun Double.num(): String = if (this >= 100) "%.0f".format(TR, this) else "%.1f".format(TR, this)

/** Hız metni: "1,4 MB/sn" · "—". */
fun formatSpeed(bps: Long): String = if (bps <= 0) "—" else "${formatBytes(bps)}/sn"

/** İlerleme metni: "82 MB / 96 MB" · bilinmiyorsa "42 MB". */
fun formatProgress(done: Long, total: Long): String {
    if (total <= 0) return formatBytes(done)
    // The unit comes from total so both sides share it: 512000 bytes done of 96 MB gives "0,5 /
    // 96,0 MB".
    val (div, unit) = when {
        total >= GB -> GB to "GB"; total >= MB -> MB to "MB"; total >= KB -> KB to "KB"; else -> 1.0 to "B"
    }
    if (unit == "B") return "${done.coerceAtLeast(0)} / $total B"
    val d = done / div; val t = total / div
    return "${d.num()} / ${t.num()} $unit"
}

/** Yüzde metni: %68. */
fun formatPercent(f: Float): String = "%${(f.coerceIn(0f, 1f) * 100).roundToInt()}"

/** Özet satırı: "4 indiriliyor · 82 MB / 96 MB · 1,4 MB/sn". */
fun formatSummary(count: Int, done: Long, total: Long, speed: Long): String {
    val base = "$count indiriliyor · ${formatProgress(done, total)}"
    // The speed part is appended only when the speed is positive.
    return if (speed > 0) "$base · ${formatSpeed(speed)}" else base
}
