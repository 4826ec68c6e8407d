/*
 * Per-quiz answer, time and play counters, all zero by default.
 */
package app.obmetro.data

data class QuizStat(
    val correct: Long = 0,
    val wrong: Long = 0,
    val blank: Long = 0,
    val seconds: Long = 0,
    val plays: Long = 0,
) {
    /**
     * Blank answers count as asked, so 3 correct, 1 wrong and 2 blank give 6.
     */
    val asked: Long get() = correct + wrong + blank
}
