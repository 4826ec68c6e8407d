/*
 * Effect cleanup: when the effect leaves composition, it tells the app's speaker to stop for this
 * quiz view model.
 */
package app.obmetro.ui

import androidx.compose.runtime.DisposableEffectResult

import app.obmetro.ObmetroApp

internal class QuizFrameDisposable(
    private val app: ObmetroApp,
    private val vm: QuizViewModel,
) : DisposableEffectResult {
  override fun dispose() {
    app.speaker.stop(vm)
  }
}
