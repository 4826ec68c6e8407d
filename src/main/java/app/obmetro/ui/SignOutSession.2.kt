package app.obmetro.ui

import app.obmetro.ObmetroApp

/**
 * A suspending wrapper so UI code can sign out from a coroutine.
 */
suspend fun signOutSession(app: ObmetroApp) {
  app.session.signOut()
}
