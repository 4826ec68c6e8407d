/*
 * Waits 1.1 seconds, then either moves the round counter on and restamps its start time, or, after
 * the last round, marks the game done, speaks a closing line and saves the session score.
 */
package app.obmetro.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.obmetro.ObmetroApp
import app.obmetro.data.PRESCHOOL
import app.obmetro.data.finishSession
import app.obmetro.domain.PRESCHOOL_ROUNDS
import app.obmetro.domain.ROUND_DONE
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// After a pause, move to the next round, or finish and save the session after the last one.
suspend fun advanceRound(
  app: ObmetroApp,
  owner: Any,
  roundState: MutableIntState,
  doneState: MutableState<Boolean>,
  starsState: MutableIntState,
  startedAtState: MutableLongState,
) {
  delay(1100)
  // Rounds count from zero: with 5 rounds, index 4 ends the game.
  if (roundState.intValue + 1 >= PRESCHOOL_ROUNDS) {
    doneState.value = true
    app.speaker.say(ROUND_DONE.random(), owner)
    app.scope.launch {
      app.progress.update {
        // The score is 20 per star, so 3 stars save 60.
        it.finishSession(
          starsState.intValue * 20,
          module = PRESCHOOL,
        )
      }
    }
  } else {
    roundState.intValue = roundState.intValue + 1
    // Restarts the clock for the new round.
    startedAtState.longValue = SystemClock.elapsedRealtime()
  }
}
