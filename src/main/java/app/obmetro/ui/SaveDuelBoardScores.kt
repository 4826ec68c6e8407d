/*
 * Saves a finished duel to the progress store under MATH_DUEL.
 */
package app.obmetro.ui

import androidx.compose.runtime.MutableState
import app.obmetro.ObmetroApp
import app.obmetro.data.MATH_DUEL
import app.obmetro.data.addXp
import app.obmetro.data.finishSession

internal suspend fun saveDuelBoardScores(
    app: ObmetroApp,
    scores: MutableState<Pair<Int, Int>>,
    players: Int,
) {
    // Only the first score counts, times 10, so 7 to 5 saves 70. The 20 XP bonus applies only with
    // one player who wins outright, so a tie earns nothing.
    app.progress.update { p ->
        p.finishSession(scores.value.first * 10, module = MATH_DUEL).let { s ->
            if (players == 1 && scores.value.first > scores.value.second) s.addXp(20) else s
        }
    }
}
