/*
 * Stores the voice on/off choice through a progress update.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.setVoice

suspend fun updateVoice(app: ObmetroApp, on: Boolean) {
  app.progress.update { it.setVoice(on) }
}
