/*
 * Identifies one test by grade, subject and unit ids, a topic index and a test number.
 */
package app.obmetro.data

data class HwTarget(
    val gradeId: String,
    val subjectId: String,
    val unitId: String,
    val topicIndex: Int,
    val test: Int,
)
