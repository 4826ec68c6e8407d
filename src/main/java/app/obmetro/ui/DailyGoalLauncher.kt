/*
 * Turns a daily-goal change into a no-argument callback; each invoke starts a coroutine that
 * writes m, possibly null, through setDailyGoal.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.setDailyGoal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DailyGoalLauncher(
    val scope: CoroutineScope,
    val app: ObmetroApp,
    val m: Int?
) : () -> Unit {
    override fun invoke() {
        launchDailyGoal()
    }

    private fun launchDailyGoal() {
        // Invoke returns at once; the update completes later inside scope.
        scope.launch {
            app.progress.update { it.setDailyGoal(m) }
        }
    }
}
