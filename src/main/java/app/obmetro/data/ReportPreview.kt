package app.obmetro.data

/** A report preview for a range, with per-subject rows. */
data class ReportPreview(
    val range: ReportRange,
    val tests: Int,
    val correct: Int,
    val total: Int,
    val avgPct: Int,
    val activeDays: Int,
    val subjects: List<SubjectRow>,
    val hasDailyData: Boolean,
)
