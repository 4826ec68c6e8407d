/*
 * Exam result row holding a title with total and right counts.
 */
package app.obmetro.domain

data class ExamRow(val title: String, val total: Int, val right: Int)
