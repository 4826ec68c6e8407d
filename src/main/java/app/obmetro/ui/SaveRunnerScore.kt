/*
 * Saves the runner's final score and best score as one session under MATH_DUEL.
 */
package app.obmetro.ui

import androidx.compose.runtime.MutableIntState
import app.obmetro.ObmetroApp
import app.obmetro.data.MATH_DUEL
import app.obmetro.data.finishSession

internal suspend fun saveRunnerScore(
    app: ObmetroApp,
    score: MutableIntState,
    best: MutableIntState,
) {
    // The two values are read once, when the update lambda runs.
    app.progress.update { p -> p.finishSession(score.intValue, best.intValue, MATH_DUEL) }
}
