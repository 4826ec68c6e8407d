package app.obmetro.data

/** Totals for a report range. */
data class RangeSummary(
    val tests: Int,
    val correct: Int,
    val total: Int,
    val avgPct: Int,
    val activeDays: Int,
    val hasDailyData: Boolean,
)
