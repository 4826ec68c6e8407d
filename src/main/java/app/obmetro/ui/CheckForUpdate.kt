package app.obmetro.ui

import app.obmetro.ObmetroApp

private suspend fun checkForUpdate(app: ObmetroApp) {
    // No catch here; any exception from checkUpdate reaches the caller.
    app.checkUpdate()
}
