/*
 * On disposal, adds the whole seconds elapsed since began, capped, to stored progress in a
 * coroutine launched on the app scope.
 */
package app.obmetro.ui

import androidx.compose.runtime.DisposableEffectResult

import app.obmetro.ObmetroApp
import app.obmetro.data.addSeconds

import kotlinx.coroutines.launch

internal class StudyClockDisposable(private val began: Long, private val app: ObmetroApp) :
    DisposableEffectResult {
  override fun dispose() {
    // Credits at most 15 minutes per sitting.
    val seconds = ((System.currentTimeMillis() - began) / 1000).coerceAtMost(MAX_READING_SECONDS)
    // Under one second truncates to zero, so nothing is added.
    if (seconds > 0)
        app.scope.launch { app.progress.update { it.addSeconds(seconds) } }
  }
}
