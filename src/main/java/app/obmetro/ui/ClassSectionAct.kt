/*
 * Runs a class request and reports its result through the given UI state.
 */
package app.obmetro.ui

import androidx.compose.runtime.MutableState
import app.obmetro.ObmetroApp
import app.obmetro.data.Reply

suspend fun classSectionAct(
  work: suspend () -> Reply,
  app: ObmetroApp,
  token: String,
  done: String,
  message: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  val r = work()
  if (r.ok) app.refreshAccount(token)
  message.value = if (r.ok) done else r.message
  // Busy clears on success and failure alike.
  busy.value = false
}
