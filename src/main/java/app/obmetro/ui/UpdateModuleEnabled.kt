/*
 * Switches one module on or off in the stored progress via update.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.setModuleEnabled

suspend fun updateModuleEnabled(app: ObmetroApp, id: String, enable: Boolean) {
  app.progress.update { it.setModuleEnabled(id, enable) }
}
