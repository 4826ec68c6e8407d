/*
 * Ends a duel round after a fixed 1.5 s pause: either it flags the duel as done or it resets the
 * shared round state for the next question. The LongArray is changed in place, so the caller sees
 * the new values.
 */
package app.obmetro.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.obmetro.domain.DuelQuestion
import app.obmetro.domain.arithmetic
import kotlinx.coroutines.delay

internal suspend fun duelBoardNextRound(
    st: LongArray,
    ad: Adaptive,
    round: MutableIntState,
    done: MutableState<Boolean>,
    q: MutableState<DuelQuestion>,
    locked: MutableState<Pair<Boolean, Boolean>>,
    wrongs: MutableState<List<Pair<Int, Int>>>,
    winner: MutableState<Int?>,
) {
    delay(1500)
    // Rounds are counted from zero, so with N rounds, finishing round N-1 ends the duel.
    if (round.intValue + 1 >= DUEL_ROUNDS) done.value = true
    else {
        // Slots 0 and 1 are cleared before the new question is set; slot 2 is stamped last, once
        // the round state is reset.
        st[0] = 0L; st[1] = 0L
        round.intValue = round.intValue + 1
        q.value = arithmetic(gameRng, ad.level)
        locked.value = false to false; wrongs.value = emptyList(); winner.value = null
        st[2] = SystemClock.elapsedRealtime()
    }
}
