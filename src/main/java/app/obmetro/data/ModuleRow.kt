package app.obmetro.data

import kotlin.math.roundToInt

/** Per-module time, play count and accuracy. */
data class ModuleRow(val name: String, val level: Long, val plays: Long, val seconds: Long, val correct: Long, val wrong: Long) {
    val total: Long get() = correct + wrong

    /** null when there are no answers yet. */
    val accuracy: Int?
        get() = if (total == 0L) null else (correct * 100.0 / total).roundToInt()

    /**
     * The !! cannot throw: a total of at least 10 means accuracy is non-null.
     */
    val struggling: Boolean
        get() = total >= 10 && accuracy!! < 60
}
