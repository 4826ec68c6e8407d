/*
 * Lifecycle effect body that stops the app's live sync when the screen pauses or the effect leaves
 * composition.
 */
package app.obmetro.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import app.obmetro.ObmetroApp

private class StopLiveSyncOnPause(
    private val app: ObmetroApp,
) : (LifecycleResumePauseEffectScope) -> LifecyclePauseOrDisposeEffectResult {
    /**
     * Nothing happens at resume itself; the returned object is the cleanup that runs on pause or
     * dispose.
     */
    override fun invoke(
        scope: LifecycleResumePauseEffectScope,
    ): LifecyclePauseOrDisposeEffectResult = object : LifecyclePauseOrDisposeEffectResult {
        override fun runPauseOrOnDisposeEffect() {
            app.stopLiveSync()
        }
    }
}
