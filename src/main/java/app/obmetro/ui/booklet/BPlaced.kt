package app.obmetro.ui.booklet

/** A laid-out question: its page, bounding rect, lines and per-choice rects. */
data class BPlaced(
    val index: Int,
    val page: Int,
    val rect: BRect,                // the whole question block
    val lines: List<BLine>,
    val options: List<BRect>,       // per-choice rects
)
