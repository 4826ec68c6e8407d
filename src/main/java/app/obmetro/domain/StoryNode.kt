/*
 * Serializable story step with an id, emoji and text; choices, quiz and end may be omitted,
 * defaulting to null, and say defaults to empty.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class StoryNode(
    val id: String,
    val emoji: String,
    val text: String,
    val choices: List<StoryChoice>? = null,
    val quiz: StoryQuiz? = null,
    val end: StoryEnd? = null,
    val say: List<String> = emptyList(),
)
