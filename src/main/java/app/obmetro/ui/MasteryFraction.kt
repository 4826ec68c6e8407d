package app.obmetro.ui

import app.obmetro.domain.DeckCard

internal class MasteryFraction(
    private val mastered: Int,
    private val cards: List<DeckCard>,
) : () -> Float {
    /**
     * For example, 3 mastered of 4 cards gives 0.75; an empty list yields NaN or infinity.
     */
    override fun invoke() = mastered.toFloat() / cards.size
}
