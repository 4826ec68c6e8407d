/*
 * Logs one runner answer to the progress store under MATH_DUEL.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.MATH_DUEL
import app.obmetro.data.addXp
import app.obmetro.data.recordAnswer

private suspend fun recordRunnerAnswer(
    app: ObmetroApp,
    ok: Boolean,
) {
    // Correct answers also earn 5 XP; wrong answers are recorded without XP.
    app.progress.update { p -> p.recordAnswer(ok, MATH_DUEL).let { s -> if (ok) s.addXp(5) else s } }
}
