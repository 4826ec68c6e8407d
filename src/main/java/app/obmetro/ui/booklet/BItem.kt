package app.obmetro.ui.booklet

/** Model-free, render-ready view of one question. */
data class BItem(
    val id: String,
    val q: String,
    val show: String?,
    val choices: List<String>,
    val answer: Int,
    val e: String?,
)
