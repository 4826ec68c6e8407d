package app.obmetro.data

import kotlinx.serialization.Serializable

/** Exam score: correct answers out of total, recorded at [at]. */
@Serializable
data class ExamResult(val title: String, val correct: Int, val total: Int, val at: Long)
