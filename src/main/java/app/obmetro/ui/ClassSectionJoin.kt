/*
 * Posts the entered code to join a class, returning the reply.
 */
package app.obmetro.ui

import androidx.compose.runtime.MutableState
import app.obmetro.ObmetroApp
import app.obmetro.data.Reply

suspend fun classSectionJoin(
  app: ObmetroApp,
  token: String,
  code: MutableState<String>,
): Reply {
  val r = app.api.post("/api/classes/join", mapOf("code" to code.value), token)
  // On failure the code stays for correction.
  if (r.ok) code.value = ""
  return r
}
