package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * No defaults here, so decoding fails when any of these four keys is missing.
 */
@Serializable
data class Games(
    val stories: List<Story>,
    val decks: List<Deck>,
    val cards: List<DeckCard>,
    val preschool: Preschool,
)
