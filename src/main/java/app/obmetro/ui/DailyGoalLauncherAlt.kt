/*
 * Turns a daily-goal change into a no-argument callback that behaves the same way as
 * DailyGoalLauncher.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.setDailyGoal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DailyGoalLauncherAlt(
    val scope: CoroutineScope,
    val app: ObmetroApp,
    val m: Int?
) : () -> Unit {
    override fun invoke() {
        launchDailyGoal()
    }

    private fun launchDailyGoal() {
        // Fire-and-forget, so the caller never waits for the progress update to finish.
        scope.launch {
            app.progress.update { it.setDailyGoal(m) }
        }
    }
}
