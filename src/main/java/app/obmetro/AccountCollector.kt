package app.obmetro

import app.obmetro.data.grade
import app.obmetro.data.lang
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* Reacts to the signed-in (email, token) pair: opens that account's local
   progress, hydrates it from the server, shows the app, then syncs in the
   background. */
internal class AccountCollector(
    private val app: ObmetroApp,
) : FlowCollector<Pair<String?, String?>> {
    private var wasIn = false

    override suspend fun emit(value: Pair<String?, String?>) {
        val (email, token) = value
        app.progressReady.value = false     // cold: block the UI until we know
        // Cleared on every emission so the previous account's profile and homework never show
        // under the next one.
        app.me.value = null
        app.homework.value = null
        // An email without a token, or a token without an email, counts as signed out.
        if (email != null && token != null) {
            // Remembers that an account was open, so the next signed-out emission knows to wipe
            // web data.
            wasIn = true
            // Isolated, per-account local data.
            app.progress.open(email)
            // Hydrate from the server first so the first screen already has the
            // completed modules. Best-effort: on IOException, keeps whatever was
            // cached locally.
            try { app.progress.merge(app.api.getProgress(token)) } catch (_: IOException) {}
            withContext(Dispatchers.Default) { app.skeleton }   // warm the catalog skeleton off the main thread
            // English account → load the English content.
            if (app.progress.state.value.lang == "en") app.loadEnglish()
        } else {
            if (wasIn) app.clearWebData()   // log out → wipe stale web data
            // Reset so repeated signed-out emissions wipe only once.
            wasIn = false
            return                                   // progressReady stays false
        }
        // State is now merged/cached — show the app.
        app.progressReady.value = true
        // Snapshot of the current grade, read once when the account opens; its
        // pages load and cache in the background, failures ignored.
        val grade = app.progress.state.value.grade
        if (grade != null) app.scope.launch { runCatching { app.loadGrade(grade) } }
        app.requestSync()                    // push progress upstream
        // token is non-null here because the signed-out branch returned.
        app.refreshAccount(token)            // refresh the account from the server
    }
}
