/*
 * Serializable quiz with a question, its options, a hint and a next value; all four are required.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class StoryQuiz(
    val question: String,
    val options: List<QuizOption>,
    val hint: String,
    val next: String,
)
