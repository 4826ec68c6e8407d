/*
 * Hands the end of onboarding to the app's session and suspends until it is done.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp

internal suspend fun completeOnboarding(app: ObmetroApp) {
    app.session.finishOnboarding()
}
