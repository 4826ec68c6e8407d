package app.obmetro.ui.booklet

/** Counts of correct, wrong and blank answers with the net score. */
data class BScore(val correct: Int, val wrong: Int, val blank: Int, val net: Double)
