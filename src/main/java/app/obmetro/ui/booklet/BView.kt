package app.obmetro.ui.booklet

/** Inputs to the booklet view. */
class BView(
    val title: String,
    val subject: String?,
    val items: List<BItem>,
    val layout: BLayout,
    val optic: List<Int?>,
    val finished: Boolean,
    val reveal: Float,
)
