package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.WORD_CARDS
import app.obmetro.data.addXp
import app.obmetro.data.finishSession
import app.obmetro.data.recordAnswer
import app.obmetro.data.setCards
import kotlinx.serialization.json.JsonObject

/** Persists a single card answer: accuracy, XP on a correct one, and, given a snapshot, the cards and finished session. */
internal suspend fun recordCardResult(
    app: ObmetroApp,
    ok: Boolean,
    xpEach: Int,
    snapshot: JsonObject?,
    score: Int,
) {
    // All changes are built inside one update, so they're applied together.
    app.progress.update { p ->
        var n = p.recordAnswer(ok, WORD_CARDS)
        if (ok) n = n.addXp(xpEach)
        // A non-null snapshot also stores the cards, then finishes the session with score.
        if (snapshot != null) n = n.setCards(snapshot).finishSession(score, module = WORD_CARDS)
        n
    }
}
