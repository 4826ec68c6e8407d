package app.obmetro.ui.booklet

/** The full paged result. */
data class BLayout(val pages: Int, val questions: List<BPlaced>)
