/*
 * Stops this owner's speech when the Compose effect is disposed.
 */
package app.obmetro.ui

import androidx.compose.runtime.DisposableEffectResult
import app.obmetro.ObmetroApp

class RoundsSpeechDisposer(private val app: ObmetroApp, private val owner: Any) : DisposableEffectResult {
  override fun dispose() { app.speaker.stop(owner) }
}
