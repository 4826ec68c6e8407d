package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * A short revision note for a topic: an intro, key points, an example,
 * a "how" explanation and an optional tip.
 */
@Serializable
data class TopicNote(
    val intro: String,
    val points: List<String>,
    val example: NoteExample,
    val how: String,
    val tip: String? = null,
)
