package app.obmetro.data

/** Quiz stats for one subject, broken down by unit. */
data class SubjectReport(val title: String, val total: Int, val units: List<UnitReport>, val stat: QuizStat)
