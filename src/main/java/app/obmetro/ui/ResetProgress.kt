package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.resetAll

/**
 * This suspends until the progress update completes.
 */
suspend fun resetProgress(app: ObmetroApp) {
    // The current progress is discarded and replaced by a fresh default state.
    app.progress.update { resetAll() }
}
