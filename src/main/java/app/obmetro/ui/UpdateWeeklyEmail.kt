/*
 * Stores the weekly email on/off choice through a progress update.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.setWeeklyEmail

suspend fun updateWeeklyEmail(app: ObmetroApp, on: Boolean) {
  app.progress.update { it.setWeeklyEmail(on) }
}
