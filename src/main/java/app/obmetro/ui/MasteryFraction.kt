package app.obmetro.ui

import app.obmetro.domain.DeckCard

internal class MasteryFraction(
    private val mastered: Int,
    private val ids: List<DeckCard>,
) : () -> Float {
    /**
     * For example, 3 mastered of 4 cards gives 0.75; empty ids yields NaN or infinity.
     */
    override fun invoke() = mastered.toFloat() / ids.size
}
