package app.obmetro.ui.booklet

/** One laid-out line. */
data class BLine(
    val t: String,
    val x: Float,
    val y: Float,
    val font: Float,
    val bold: Boolean,
)
