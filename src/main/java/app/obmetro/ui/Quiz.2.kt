package app.obmetro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.obmetro.ObmetroApp
import app.obmetro.data.lang
import app.obmetro.data.recordTest
import app.obmetro.data.timeUp
import app.obmetro.data.voiceOn
import app.obmetro.domain.GENERATORS
import app.obmetro.domain.buildTest
import app.obmetro.domain.testsOf
import app.obmetro.domain.topicKey
import app.obmetro.domain.topicsOf
import app.obmetro.domain.unitKey
import kotlinx.serialization.json.JsonObject

/** A topic test, or a homework quiz when [homework] is set. */
@Composable
fun QuizScreen(
    app: ObmetroApp,
    gradeId: String,
    subjectId: String,
    unitId: String,
    topicIndex: Int,
    test: Int,
    onNext: () -> Unit,
    onBack: () -> Unit,
    homework: String? = null,
) {
    val unit = remember {
        // These lookups run once and throw if an id matches nothing.
        app.catalog.grades.first { it.id == gradeId }
            .subjects.first { it.id == subjectId }
            .units.first { it.id == unitId }
    }
    val topic = remember { topicsOf(unit)[topicIndex] }
    // Checked once on entry, so a running test isn't cut off.
    val timedOut = remember { timeUp(app.progress.state.value) }
    // Returning before the view model call means no quiz state is created once time is up.
    if (timedOut) {
        TimeUp(onBack)
        return
    }
    // The homework id is prefixed so a homework quiz and the regular test for the same topic and
    // test number get separate view models.
    val key = "${homework ?: ""}$gradeId/$subjectId/$unitId/$topicIndex/$test"
    // This factory runs only when no view model exists for the key, so progress is read once and
    // the voice setting stays fixed for the whole quiz.
    val vm: QuizViewModel = viewModel(key = key) {
        val progress = app.progress.state.value
        val tkey = topicKey(unitKey(gradeId, subjectId, unitId), unit, topic)
        QuizViewModel(
            app,
            QuizSpec(
                questions = { buildTest(topic, GENERATORS[tkey], test, Math::random) },
                how = topic.note?.how,
                key = tkey,
                onFinish = { p, st -> recordTest(p, tkey, test, st.correct, st.questions.size) },
                submitHomework = homework?.let { homeworkSender(app, it, tkey, test) },
                topicKey = tkey,
                nth = test,
                speak = homework == null && Listen.saved(app) &&
                    Listen.supported(progress.lang, gradeId) && progress.voiceOn,
            ),
        )
    }
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val homeworkNote by vm.note.collectAsStateWithLifecycle()
    val t = uiStrings(progress.lang)
    val sub = buildString {
        append(topic.title)
        append(" · ")
        append(t.test)
        append(" ")
        // The test index is zero-based, so test 0 is shown as 1.
        append(test + 1)
    }
    // Next is offered only outside homework while another test remains; with 3 tests, test 2 gets
    // none.
    QuizFrame(
        app, vm, subtitle = sub, how = topic.note?.how, onBack = onBack,
        result = { s -> Result(s, t, vm.againUnless(progress),
            if (homework == null && test + 1 < testsOf(topic)) onNext else null, onBack,
            homeworkNote = if (homework != null) homeworkNote ?: "Ödev sonucu gönderiliyor…" else null) },
    )
}

/** The retry action, or null once screen time is up. */
fun QuizViewModel.againUnless(progress: JsonObject): (() -> Unit)? =
    if (timeUp(progress)) null else ::again
