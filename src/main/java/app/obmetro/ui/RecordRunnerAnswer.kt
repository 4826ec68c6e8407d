package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.addXp
import app.obmetro.data.recordAnswer

private suspend fun recordRunnerAnswer(
    app: ObmetroApp,
    ok: Boolean,
) {
    // Every answer is recorded; only correct ones also add 5 XP.
    app.progress.update { p -> recordAnswer(p, ok, "math-duel").let { s -> if (ok) addXp(s, 5) else s } }
}
