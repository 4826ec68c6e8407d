package app.obmetro.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Counts the wait down by one second per run.
suspend fun verifyWaitCountdown(wait: MutableIntState) {
    // Zero or below does nothing, so a zero count stays zero.
    if (wait.intValue > 0) {
        delay(1_000)
        wait.intValue = wait.intValue - 1
    }
}
