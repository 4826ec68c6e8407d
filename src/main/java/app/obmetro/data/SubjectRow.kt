package app.obmetro.data

/** One subject row: number of tests taken and the percentage reached. */
data class SubjectRow(val title: String, val tests: Int, val pct: Int)
