package app.obmetro.ui.booklet

/**
 * File-private: only code in this file can refer to these modes.
 */
private enum class BTool { Scroll, Pen, Eraser }
