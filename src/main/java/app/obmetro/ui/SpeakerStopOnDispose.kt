package app.obmetro.ui

import androidx.compose.runtime.DisposableEffectResult
import app.obmetro.ObmetroApp

/** Stops [owner]'s speech when its screen leaves composition. */
class SpeakerStopOnDispose(private val app: ObmetroApp, private val owner: Any) : DisposableEffectResult {
    /**
     * Compose calls this once when the effect leaves composition or its keys change.
     */
    override fun dispose() { app.speaker.stop(owner) }
}
