/*
 * Moves the runner to its next question after an answer: it waits, clears the level message,
 * counts the question, marks the run done when a limit is reached, then swaps in a fresh question.
 * All state lives in Compose holders that the caller owns and passes in.
 */
package app.obmetro.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.obmetro.domain.DuelQuestion
import kotlinx.coroutines.delay

internal suspend fun advanceRunnerQuestion(
    ok: Boolean,
    total: Int?,
    fresh: (DuelQuestion) -> DuelQuestion,
    levelMsg: MutableState<String?>,
    idx: MutableIntState,
    done: MutableState<Boolean>,
    q: MutableState<DuelQuestion>,
    typed: MutableState<String>,
    feedback: MutableState<Feedback?>,
    shownAt: MutableLongState,
) {
    // The pause is longer after a wrong answer (1400 ms against 650 ms), so the feedback stays on
    // screen before it is cleared.
    delay(if (ok) 650L else 1400L)
    levelMsg.value = null
    idx.intValue = idx.intValue + 1
    // A null total means the run has no limit; with total 10, the tenth answer moves idx from 9 to
    // 10 and ends the run.
    if (total != null && idx.intValue >= total) done.value = true
    // A new question is still built even when the run is done.
    q.value = fresh(q.value); typed.value = ""; feedback.value = null; shownAt.longValue = SystemClock.elapsedRealtime()
}
