/*
 * Holds summed play, answer and time counts, with accuracy derived from them.
 */
package app.obmetro.data

data class Totals(val plays: Long, val correct: Long, val wrong: Long, val seconds: Long) {
    /**
     * Integer percent rounded down over answered questions, e.g. 2 correct and 1 wrong gives 66;
     * no answers gives 0.
     */
    val accuracy: Int get() = if (correct + wrong == 0L) 0 else (correct * 100 / (correct + wrong)).toInt()
}
