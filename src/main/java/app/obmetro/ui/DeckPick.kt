package app.obmetro.ui

import app.obmetro.domain.Deck

/** Picks [deck] by its id. */
internal class DeckPick(
    private val onPick: (String) -> Unit,
    private val deck: Deck,
) : () -> Unit {
    override fun invoke() {
        // Passes only the deck's id to the callback, not the deck.
        onPick(deck.id)
    }
}
