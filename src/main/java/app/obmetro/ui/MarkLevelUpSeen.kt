/*
 * Records that the reward for the player's present level has been seen.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.levelFromXp
import app.obmetro.data.markRewardSeen
import app.obmetro.data.xp

private suspend fun markLevelUpSeen(app: ObmetroApp) {
    // The level is derived from the XP in the state handed to the update lambda.
    app.progress.update { current -> current.markRewardSeen(levelFromXp(current.xp)) }
}
