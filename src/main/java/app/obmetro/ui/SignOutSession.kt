/*
 * Suspending wrapper that ends the current session through app.session.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp

suspend fun signOutSession(app: ObmetroApp) {
    app.session.signOut()
}
