/*
 * Passes the chosen theme id to the app's session.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp

suspend fun setProfileTheme(app: ObmetroApp, id: String) {
  app.session.setTheme(id)
}
