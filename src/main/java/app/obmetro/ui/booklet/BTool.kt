package app.obmetro.ui.booklet

/** The booklet's pointer modes. */
internal enum class BTool { Scroll, Pen, Eraser }
