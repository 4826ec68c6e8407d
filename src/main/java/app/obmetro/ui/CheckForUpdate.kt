/*
 * Suspending wrapper that hands the update check to the app object.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp

internal suspend fun checkForUpdate(app: ObmetroApp) {
    app.checkUpdate()
}
