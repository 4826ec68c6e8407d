package app.obmetro.ui

import androidx.compose.runtime.MutableState
import app.obmetro.ObmetroApp

/**
 * Asks the server to delete the account; only after that succeeds is local progress
 * wiped and the session signed out.
 */
suspend fun deleteAccount(
  app: ObmetroApp,
  token: String,
  password: MutableState<String>,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  val r = app.api.post("/api/mobile/delete", mapOf("password" to password.value), token)
  // On failure, show the server's message and re-enable the form; local progress stays untouched.
  if (!r.ok) {
    error.value = r.message
    busy.value = false
    return
  }
  app.progress.wipe()
  app.session.signOut()
}
