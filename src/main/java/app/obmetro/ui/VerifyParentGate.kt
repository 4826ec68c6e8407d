/*
 * Posts the typed parent password with the session token, if any, clears the busy flag, then
 * either runs onOpen or shows the response's message as the error.
 */
package app.obmetro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.obmetro.ObmetroApp
import app.obmetro.data.Session

suspend fun verifyParentGate(app: ObmetroApp, onOpen: () -> Unit, value: MutableState<String>, session: State<Session?>, busy: MutableState<Boolean>, error: MutableState<String>) {
    val r = app.api.post("/api/parent-verify", mapOf("password" to value.value), session.value?.account?.token)
    // Cleared before the branch, so the busy state ends on both outcomes.
    busy.value = false
    if (r.ok) onOpen() else error.value = r.message
}
