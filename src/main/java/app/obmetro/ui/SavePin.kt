/*
 * Stores the given PIN hash in progress through a setPin update.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.setPin

internal suspend fun savePin(app: ObmetroApp, hash: String) {
    app.progress.update { it.setPin(hash) }
}
