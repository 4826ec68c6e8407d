package app.obmetro.ui

import androidx.compose.runtime.DisposableEffectResult
import app.obmetro.ObmetroApp

/** Stops the card speaker when the composable leaves the tree. */
internal class CardSessionDisposable(
    private val app: ObmetroApp,
    private val owner: Any,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        app.speaker.stop(owner)
    }
}
