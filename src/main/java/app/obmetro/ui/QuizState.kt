/*
 * Immutable quiz snapshot holding the questions, position, current pick, correct count, run
 * counters, done flag and wrong questions.
 */
package app.obmetro.ui

import app.obmetro.domain.Question

data class QuizState(
    val questions: List<Question>,
    val index: Int = 0,
    val picked: String? = null,
    val correct: Int = 0,
    val run: Int = 0,
    val bestRun: Int = 0,
    val done: Boolean = false,
    val wrong: List<Question> = emptyList(),
)
