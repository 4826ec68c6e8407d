package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * Endings is computed, not stored: never serialized, recounted on each access.
 */
@Serializable
data class Story(
    val id: String,
    val title: String,
    val emoji: String,
    val value: String,
    val minutes: Int,
    val start: String,
    val nodes: List<StoryNode>,
) {
    /** Count of terminal endings (a node with [StoryNode.end]). */
    val endings: Int get() = nodes.count { it.end != null }
}
