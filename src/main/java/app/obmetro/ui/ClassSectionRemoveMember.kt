/*
 * Sends a delete request removing the current user from the given class, returning the server
 * reply unchanged.
 */
package app.obmetro.ui

import androidx.compose.runtime.State
import app.obmetro.ObmetroApp
import app.obmetro.data.ApiUser
import app.obmetro.data.ClassRef
import app.obmetro.data.Reply

suspend fun classSectionRemoveMember(
  app: ObmetroApp,
  c: ClassRef,
  token: String,
  me: State<ApiUser?>,
): Reply = app.api.delete("/api/classes/${c.id}/members/${me.value?.id}", token)
