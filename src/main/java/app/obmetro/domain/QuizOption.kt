/*
 * Serializable quiz option holding a display label and a correctness flag that defaults to false.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class QuizOption(
    val label: String,
    val correct: Boolean = false
)
