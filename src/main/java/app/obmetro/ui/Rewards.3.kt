package app.obmetro.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.obmetro.ObmetroApp
import app.obmetro.data.child
import app.obmetro.data.levelFromXp
import app.obmetro.data.markRewardSeen
import app.obmetro.data.rewardSeen
import app.obmetro.data.xp
import kotlinx.coroutines.launch

private val levelConfetti = listOf(0xFF2563EB, 0xFFF59E0B, 0xFF16A34A, 0xFF9333EA, 0xFFF472B6)

/** The mascots that celebrate a level-up — the ones actually reached. */
fun sidekicksForReward(
    reward: Reward,
    team: List<Reward>,
    loyaltyEverStarted: Boolean,
): List<Sidekick> {
    // A sidekick reward shows only its own mascot, and nothing if that mascot is not in the team.
    if (reward.kind == "sidekick") {
        val one = team.firstOrNull { it.sidekickId == reward.sidekickId }
            ?.let { sidekickById[it.sidekickId] }
        return listOfNotNull(one)
    }
    val collected = sidekicksForLevel(reward.level, loyaltyEverStarted)
        ?.let { sidekickById[it.id] }
    return listOfNotNull(collected)
}

/**
 * When a level milestone is reached, greet that level in a dialog with a
 * haptic. Dismiss marks the level seen so it never repeats.
 * Renders nothing otherwise.
 */
@Composable
fun LevelUpHost(app: ObmetroApp) {
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val level = levelFromXp(progress.xp)
    val seen = progress.rewardSeen
    val scope = rememberCoroutineScope()

    // First run: adopt the carried level silently so older learning doesn't
    // fire a backlog of celebrations.
    val hasChild = progress.child != null
    // Keyed on the condition, so it runs again only when that flips; the inner check is still
    // needed because a false key also launches the effect.
    LaunchedEffect(seen == null && hasChild) {
        if (seen == null && hasChild) {
            // Reads the level from the current xp inside the update, not the captured one.
            app.progress.update { p -> markRewardSeen(p, levelFromXp(p.xp)) }
        }
    }

    // Returning here skips the haptic effect, so it fires only while a dialog is shown, once per
    // level change.
    val inProgress = app.rewards.fresh(seen = seen, level = level)
    if (inProgress.isEmpty()) return

    val haptic = LocalHapticFeedback.current
    LaunchedEffect(level) { haptic.performHapticFeedback(HapticFeedbackType.Confirm) }

    // The dismiss and the close button share this; it is launched because the update suspends.
    val close: () -> Unit = { scope.launch { levelUpClose(app) } }

    Dialog(onDismissRequest = { close() }) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = cardBg,
        ) { levelUpBody(level, onClose = { close() }, inProgress = inProgress) }
    }
}

/**
 * Mark every milestone up to the current level seen so it never re-celebrates,
 * and grant any sidekick-milestone rewards.
 */
private suspend fun levelUpClose(app: ObmetroApp) {
    val cat = wardrobeCatalog()
    app.progress.update { p ->
        var n = markRewardSeen(p, levelFromXp(p.xp))
        // Computed after marking, so milestones reached in this same close are granted too.
        val team = app.rewards.teamReached(n.rewardSeen)
        // Team Pro unlocks the full space squad regardless of level.
        if (proSales(n.salesPromo).any { it.id == ProductId.TEAM_PRO }) {
            for (m in SIDEKICKS) if (n.accessories["sidekick:${m.id}"] !== true) {
                n = ensureGrant(n, cat, "sidekick:${m.id}", "system")
            }
        }
        for (r in team) if (r.kind == "sidekick") n = ensureGrant(n, cat, "sidekick:${r.sidekickId}", "master")
        n
    }
}
