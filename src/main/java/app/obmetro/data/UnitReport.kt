package app.obmetro.data

/** Per-unit progress. */
data class UnitReport(
    val title: String,
    val percent: Int,
    val stars: Int,
    val stat: QuizStat,
)
