package app.obmetro.ui.booklet

/** A laid-out block: its lines, per-choice rects and height. */
internal class Block(val lines: List<BLine>, val options: List<BRect>, val h: Float)
