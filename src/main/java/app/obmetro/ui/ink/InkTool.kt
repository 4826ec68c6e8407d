package app.obmetro.ui.ink

/** Drawing and eraser tools. */
enum class InkTool { PEN, HIGHLIGHTER, ERASER }
