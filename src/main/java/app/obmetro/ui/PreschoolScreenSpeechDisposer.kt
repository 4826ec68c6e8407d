package app.obmetro.ui

import androidx.compose.runtime.DisposableEffectResult
import app.obmetro.ObmetroApp

// Stop this owner's speech when the effect is disposed.
class PreschoolScreenSpeechDisposer(private val app: ObmetroApp, private val owner: Any) : DisposableEffectResult {
  /**
   * Use the same owner as the matching say calls so this stop covers them.
   */
  override fun dispose() { app.speaker.stop(owner) }
}
