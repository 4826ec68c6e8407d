/*
 * Serializable flashcard record; example and wrong are optional and default to null when omitted.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeckCard(
    val id: String,
    val deck: String,
    val emoji: String,
    val front: String,
    val back: String,
    val lang: String,
    val example: String? = null,
    val wrong: List<String>? = null,
)
