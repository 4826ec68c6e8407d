package app.obmetro.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.lang
import app.obmetro.data.voiceOn

private const val MAX_READING_SECONDS = 900L

// Hosts the back header and then either the empty state, the finished state or the running round.
@Composable
fun QuizFrame(
    app: ObmetroApp,
    vm: QuizViewModel,
    title: String,
    how: String? = null,
    onBack: () -> Unit,
    empty: @Composable () -> Unit = {},
    done: @Composable (QuizState) -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    // Keyed on vm, so leaving the screen or swapping view models stops any speech and saves the
    // old round's progress before the new one starts.
    DisposableEffect(vm) { onDispose { app.speaker.stop(); vm.persist(app.progress) } }
    val p by app.progress.state.collectAsStateWithLifecycle()
    val loading by app.speaker.loading.collectAsStateWithLifecycle()
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 16.dp),
    ) {
        BackHeader(title, onBack)
        when {
            // Checked before done, so a round with no questions shows the empty state even when it
            // is marked done.
            s.questions.isEmpty() -> empty()
            s.done -> done(s)
            else -> Round(s, vm, p.voiceOn, loading, how, uiStrings(p.lang))
        }
    }
}
