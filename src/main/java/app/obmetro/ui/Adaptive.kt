package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.addXp
import app.obmetro.data.moduleLevel
import app.obmetro.data.recordAnswer
import app.obmetro.data.setModuleLevel
import app.obmetro.domain.AnswerSample
import app.obmetro.domain.WINDOW_SIZE
import app.obmetro.domain.nextLevel
import kotlinx.coroutines.launch

// Per-module sliding window → nextLevel;
// persists level + per-module stats + XP to the profile.
class Adaptive(private val app: ObmetroApp, private val module: String, private val fastMs: Long = 6_000) {
    var level = app.progress.state.value.moduleLevel(module); private set
    private var window = listOf<AnswerSample>()

    /** Call on every answer; returns the new level delta (+1/-1/0) so UI can celebrate. */
    fun report(ok: Boolean, ms: Long, xp: Int = if (ok) 10 else 0): Int {
        // Keeps only the six most recent answers for nextLevel.
        window = (window + AnswerSample(ok, ms)).takeLast(WINDOW_SIZE)
        val old = level
        val next = nextLevel(old, window, fastMs)
        val changed = next != old
        // After a level change the window restarts, so older answers never count again.
        if (changed) { level = next; window = emptyList() }
        // Persists asynchronously, so report returns before the profile update runs.
        app.scope.launch {
            app.progress.update { p ->
                var np = p.recordAnswer(ok, module)
                if (xp > 0) np = np.addXp(xp)
                if (changed) np.setModuleLevel(module, next) else np
            }
        }
        // Only the sign matters: positive if the level rose, negative if it fell.
        return next.compareTo(old)
    }
}
