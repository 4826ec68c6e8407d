package app.obmetro.ui.ink

/** A finished stroke. */
data class InkStroke(
    val tool: InkTool,
    val color: Long,
    val width: Float,
    val points: List<InkPoint>,
)
