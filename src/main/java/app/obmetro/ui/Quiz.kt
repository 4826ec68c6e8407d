/*
 * Compose screens that run a multiple-choice quiz round and show its outcome. QuizScreen and
 * PlacementScreen look up their catalog data once, check the daily time limit on entry, then get a
 * keyed view model and pass it to QuizFrame. QuizFrame collects the view model's state and picks
 * the empty slot, the done slot or Round. Round draws the counter, voice toggle and progress bar,
 * then animates between pages keyed by the question index; each page renders roundQuestion, which
 * shows the question or a listen panel, the Choices grid and, after a wrong pick, roundSolution.
 * Taps go back to the view model through remembered callbacks, and the new state recomposes the
 * tree, ending in Result.
 */
@file:JvmName("QuizScreensKt")

package app.obmetro.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.obmetro.ObmetroApp
import app.obmetro.data.lang
import app.obmetro.data.recordTest
import app.obmetro.data.timeUp
import app.obmetro.data.voiceOn
import app.obmetro.domain.GENERATORS
import app.obmetro.domain.Question
import app.obmetro.domain.buildTest
import app.obmetro.domain.isImageShow
import app.obmetro.domain.readableShow
import app.obmetro.domain.stars
import app.obmetro.domain.testsOf
import app.obmetro.domain.topicKey
import app.obmetro.domain.topicsOf
import app.obmetro.domain.unitKey
import kotlinx.serialization.json.JsonObject

internal const val MAX_READING_SECONDS = 900L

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
    // Collected with the lifecycle, so each new QuizState from the view model recomposes the whole
    // frame and re-runs the branch below.
    val s by vm.state.collectAsStateWithLifecycle()
    // Keyed on vm, so leaving the screen or swapping view models stops the old quiz's speech; the
    // view model saves a half-finished round when it is cleared.
    DisposableEffect(vm) { QuizFrameDisposable(app, vm) }
    // p is the stored progress object: its voiceOn and lang give the round its voice flag and
    // strings, and the speaker's loading flow drives the replay button's spinner.
    val p by app.progress.state.collectAsStateWithLifecycle()
    val loading by app.speaker.loading.collectAsStateWithLifecycle()
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 16.dp),
    ) {
        BackHeader(title, onBack)
        // The branches are checked in this order, so an empty question list goes to empty() before
        // done is looked at. This also keeps Round from dividing by a zero question count and from
        // indexing an empty list.
        when {
            s.questions.isEmpty() -> empty()
            s.done -> done(s)
            else -> Round(s, vm, p.voiceOn, loading, how.orEmpty(), uiStrings(p.lang))
        }
    }
}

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
    // remember has no keys, so the lookup runs once while the screen stays composed; each first()
    // throws if an id has no match.
    val unit = remember {
        app.catalog.grades.first { it.id == gradeId }
            .subjects.first { it.id == subjectId }
            .units.first { it.id == unitId }
    }
    // Throws if topicIndex is outside the unit's topic list.
    val topic = remember { topicsOf(unit)[topicIndex] }
    // Checked once on entry, so a running test isn't cut off.
    val timedOut = remember { app.progress.state.value.timeUp() }
    if (timedOut) {
        TimeUp(onBack)
        return
    }
    // The homework prefix is joined straight to the path, so a homework quiz and the plain test
    // for the same topic get separate view models. For example, no homework with path g/s/u and
    // topic 2, test 0 gives "g/s/u/2/0", while homework "h" gives "hg/s/u/2/0".
    val key = "${homework ?: ""}$gradeId/$subjectId/$unitId/$topicIndex/$test"
    // The initializer runs only when no view model exists yet for the key, so the progress read
    // just below is a snapshot taken at creation.
    val vm: QuizViewModel = viewModel(key = key) {
        val progress = app.progress.state.value
        val tkey = topicKey(unitKey(gradeId, subjectId, unitId), unit, topic)
        // Listen mode is switched on only for non-homework tests when Listen reports a saved
        // setting, the language and grade are supported, and voice is on. afterFinish, which
        // submits the result, is set only for homework.
        QuizViewModel(
            app,
            QuizSpec(
                build = { buildTest(topic, GENERATORS[tkey], test, Math::random) },
                how = topic.note?.how,
                statKey = tkey,
                onFinish = { p, st -> p.recordTest(tkey, test, st.correct, st.questions.size) },
                afterFinish = if (homework == null) null else ({ st, sec -> submitQuizResult(app, homework, tkey, test, st, sec) }),
                reportPath = tkey,
                reportTest = test,
                listen = homework == null && Listen.saved(app) &&
                    Listen.supported(progress.lang, gradeId) && progress.voiceOn,
            ),
        )
    }
    // Unlike the snapshot in the initializer, this is collected live, so changing the language or
    // the time limit recomposes the title and the result buttons.
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val homeworkNote by vm.note.collectAsStateWithLifecycle()
    val t = uiStrings(progress.lang)
    // For example, topic "Fractions", t.test "Test" and test 0 give "Fractions · Test 1", since
    // the test index is zero-based.
    val sub = buildString {
        append(topic.title)
        append(" · ")
        append(t.test)
        append(" ")
        append(test + 1)
    }
    // The next-test button is offered only outside homework and only when another test exists.
    // With testsOf 3 and test 2, 3 < 3 is false, so no button is shown. For homework, a fixed
    // placeholder text is shown while vm.note is still null.
    QuizFrame(
        app, vm, title = sub, how = topic.note?.how, onBack = onBack,
        done = { s -> Result(s, t, vm.againUnless(progress),
            if (homework == null && test + 1 < testsOf(topic)) onNext else null, onBack,
            homeworkNote = if (homework != null) homeworkNote ?: "Ödev sonucu gönderiliyor…" else null) },
    )
}

/** The retry action, or null once screen time is up. */
fun QuizViewModel.againUnless(progress: JsonObject): (() -> Unit)? =
    if (progress.timeUp()) null else ::again

// Placement screen: shows the time-up view when the clock has run out, the placement quiz
// while no result exists, and the placement result with the button back to the units.
@Composable
fun PlacementScreen(app: ObmetroApp, gradeId: String, subjectId: String, onBack: () -> Unit) {
    // Resolved once on entry, like the unit in QuizScreen; a missing grade or subject id throws.
    val subject = remember {
        app.catalog.grades.first { g -> g.id == gradeId }
            .subjects.first { s -> s.id == subjectId }
    }
    // This is a snapshot, so the limit is checked only when the screen opens, as in QuizScreen.
    val timeUp = remember { app.progress.state.value.timeUp() }
    if (timeUp) { TimeUp(onBack); return }

    // Keyed by grade and subject, so each subject keeps its own placement view model and step.
    val vm = viewModel<PlacementViewModel>(
        key = "placement/$gradeId/$subjectId",
        initializer = { PlacementViewModel(app, gradeId, subject) },
    )
    // step numbers the current placement round in the title; a non-null result ends the placement
    // and switches to the summary branch below.
    val step by vm.step.collectAsStateWithLifecycle()
    val result by vm.result.collectAsStateWithLifecycle()
    val t = uiStrings(app.progress.state.collectAsStateWithLifecycle().value.lang)

    // The !! on result further down depends on this check, because a delegated property cannot be
    // smart-cast.
    if (result != null) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
            BackHeader("${t.placementTitle} · ${subject.title}", onBack)
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconBadge(Look(Icons.Rounded.EmojiEvents, sunnyYellow, energyOrange), 96.dp)
                Spacer(Modifier.height(16.dp))
                Text(t.placementDone, color = ink, fontSize = 25.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(result!!, color = accent, fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(22.dp))
                BigButton(t.toUnits, onBack, color = trustBlue)
            }
        }
        // Returning here keeps the quiz frame from composing under the summary.
        return
    }

    // The step number is in the title, so each new placement round shows which step it is.
    QuizFrame(
        app, vm,
        "${t.placementTitle} · ${subject.title} · ${t.step} $step",
        onBack = onBack,
        // A placement round is silent, so it never ends in the done state: roundEnded moves on or
        // sets the result shown above.
        done = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                IconBadge(Look(Icons.Rounded.EmojiEvents, sunnyYellow, energyOrange), 96.dp)
                Spacer(Modifier.height(14.dp))
                Text(t.placementDone, color = ink, fontSize = 24.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(result.orEmpty(), color = accent, fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            }
        },
    )
}

// Measures how long the composable stays on screen and reports it when it leaves.
@Composable
fun StudyClock(app: ObmetroApp) {
    // Keyed on Unit, so the start time is taken once when the composable enters and is not reset
    // by recomposition.
    DisposableEffect(Unit) {
        val began = System.currentTimeMillis()
        StudyClockDisposable(began, app)
    }
}

/**
 * Fixed-text screen shown when the daily time has run out: a bedtime badge, two messages and a
 * button that calls onBack.
 */
@Composable
fun TimeUp(onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconBadge(Look(Icons.Rounded.Bedtime, Color(0xFF5C6BC0), DeepBlue), 96.dp)
        Spacer(Modifier.height(18.dp))
        Text("Bugünlük bu kadar!", color = Ink, fontSize = 26.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text("Günlük süren doldu. Yarın yeni sorularla görüşürüz.", color = Ink.copy(alpha = .7f),
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp))
        BigButton("Geri dön", onBack, color = TrustBlue)
    }
}

/**
 * Draws the counter row, voice toggle and progress bar, then pages between questions. Every part
 * is derived from s, so a new state from the view model redraws the round.
 */
@Composable
fun Round(s: QuizState, vm: QuizViewModel, voice: Boolean, loading: Boolean, how: String, t: UiStrings) {
    // A picked answer counts its question as done. With 10 questions at index 3, the bar targets
    // 0.3 before the pick and 0.4 after it, and animateFloatAsState eases between the two.
    val progress by animateFloatAsState((s.index + (if (s.picked == null) 0 else 1)).toFloat() / s.questions.size, label = "progress")
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // The index is zero-based, so one is added for display.
        Text("${s.index + 1}/${s.questions.size}", color = ink.copy(alpha = .55f), fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CheckCircle, contentDescription = t.correctCount, tint = good, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text("${s.correct}", color = ink.copy(alpha = .55f), fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            // The semantics label names the action a tap performs: the "off" label while voice is
            // on, and the "on" label while it is off.
            Surface(onClick = vm::toggleVoice,
                modifier = Modifier.heightIn(min = 44.dp).semantics { contentDescription = if (voice) t.voiceOffLabel else t.voiceOnLabel },
                shape = CircleShape,
                color = if (voice) trustBlue.copy(alpha = .14f) else ink.copy(alpha = .1f)) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (voice) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff, null, Modifier.size(18.dp),
                        tint = if (voice) trustBlue else ink.copy(alpha = .6f))
                    Spacer(Modifier.width(5.dp))
                    Text(if (voice) t.voiceOn else t.voiceOff, color = if (voice) trustBlue else ink.copy(alpha = .6f),
                        fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
    // An empty drawStopIndicator removes the dot the indicator would otherwise draw at the track
    // end.
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(8.dp),
        color = energyOrange, trackColor = ink.copy(alpha = .1f), strokeCap = StrokeCap.Round, drawStopIndicator = {})
    // Passed down as a State, not a value, so it is read only inside roundQuestion where the
    // listen decision needs it.
    val revealed = vm.revealed.collectAsStateWithLifecycle()
    Spacer(Modifier.height(12.dp))
    // The new page slides in from the right by a third of its width while the old one slides out
    // to the left. During the transition the lambda is also called with the outgoing index, which
    // is why roundPage takes it.
    AnimatedContent(s.index, transitionSpec = {
        (slideInHorizontally { it / 3 } + fadeIn()) togetherWith (slideOutHorizontally { -it / 3 } + fadeOut())
    }, label = "question") { index ->
        roundPage(s, vm, loading, t, revealed, how, index)
    }
}

@Composable private fun ResultRow(label: String, value: String) = Row(Modifier.fillMaxWidth()) {
    Text(label, Modifier.weight(1f)); Text(value, fontWeight = FontWeight.ExtraBold)
}

// Reads the round's revealed-step state.
private fun roundRevealed(revealed: State<Int>): Int = revealed.value

// Reads the round's animated "shown" fraction.
private fun roundShown(shown: State<Float>): Float = shown.value

// One page of the round's animated content, showing question i.
@Composable
private fun AnimatedContentScope.roundPage(
    s: QuizState,
    vm: QuizViewModel,
    loading: Boolean,
    t: UiStrings,
    revealed: State<Int>,
    how: String,
    i: Int,
) {
    // picked is kept only for the current page. The outgoing page, for example i = 3 after the
    // index moves to 4, renders with no pick while it slides away.
    val q = s.questions[i]
    val picked = if (i == s.index) s.picked else null
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── The question card ──
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = cardBg,
            shadowElevation = 3.dp
        ) {
            roundQuestion(q, vm, i, s, picked, loading, t, revealed, how)
        }
    }
}

// One question round: the listen panel or the question text, the replay button,
// the answer choices, the report entry and the answer reveal.

/**
 * The question body + answer grid of one round. While [loading] is true the replay
 * button shows a progress indicator instead of the speaker icon.
 */
@Composable
private fun roundQuestion(q: Question, vm: QuizViewModel, itemIndex: Int, s: QuizState, picked: String?, loading: Boolean, t: UiStrings, revealed: State<Int>, how: String) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Image questions are always shown; otherwise the listen mode decides whether
        // the question text is hidden behind the listen panel.
        val hidden = !isImageShow(q.show) && Listen.hidden(vm.listen, itemIndex == s.index, picked, revealed.value, itemIndex)
        // When hidden, the listen panel replaces both the show box and the question row. Its
        // callbacks replay the reading and reveal the text.
        if (hidden) {
            // remember(vm) keeps one callback object across recompositions and rebuilds it only
            // when the view model changes.
            val onToggle = remember(vm) { QuizReadAloudAgain(vm) }
            val onStop = remember(vm) { QuizReveal(vm) }
            ListenPanel(loading, onToggle, onStop, t)
        } else QuestionShow(q.show)
        // The replay button sits only beside visible question text; in the hidden state the listen
        // panel offers its own replay.
        if (!hidden) Row(verticalAlignment = Alignment.Top) {
            Text(q.q, Modifier.weight(1f), ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 29.sp)
            Spacer(Modifier.width(10.dp))
            val onReplay = remember(vm) { QuizReadAloud(vm) }
            Surface(onReplay, Modifier
                .size(48.dp)
                .semantics { contentDescription = t.readQuestion }, shape = CircleShape, color = trustBlue) {
                Box(contentAlignment = Alignment.Center) {
                    // While the speaker is loading, a spinner takes the icon's place, but the
                    // button stays clickable.
                    if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 3.dp)
                    else Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = Color.White)
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // The pick goes to the view model, which then emits a state with picked set and locks the
        // choices.
        val onAnswer = remember(vm) { QuizChoose(vm) }
        Choices(q, picked, t, onAnswer)

        // Reporting is offered only once an answer has been picked.
        if (picked != null && vm.canReport) ReportQuestion(vm, q, picked == q.answer, t)

        // A wrong answer reveals the explanation.
        AnimatedVisibility(visible = picked != null && picked != q.answer) {
            // this is the AnimatedVisibilityScope, passed on so the solution column can run its
            // own animateEnterExit inside the visibility animation.
            roundSolution(t, vm, q, how, this)
        }
    }
}

// The solution revealed under a wrong answer: the right answer, how to solve it (read aloud on
// tap) and the way on to the next question.
@Composable
private fun roundSolution(t: UiStrings, vm: QuizViewModel, question: Question, how: String, scope: AnimatedVisibilityScope) = with(scope) {
    // Entering uses a soft low-stiffness expand with a 140 ms fade; leaving is quicker at 90 ms
    // and 80 ms, so the panel is gone quickly when the page moves on.
    Column(Modifier.padding(top = 16.dp).animateEnterExit(
        enter = expandVertically(spring(stiffness = Spring.StiffnessLow)) + fadeIn(tween(140)),
        exit = shrinkVertically(tween(90)) + fadeOut(tween(80))
    )) {
        // A pale yellow box groups the right answer and the explanation apart from the choices.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SunnyYellow.copy(alpha = 0.2f)).padding(14.dp)) {
            Text("${t.correctAnswer}: ${question.answer}", color = Ink, fontWeight = FontWeight.ExtraBold)
            // The question's own explanation wins over the topic's "how"
            (question.explain ?: how.ifBlank { null })?.let {
                // The row holds the heading and a read-aloud button; the explanation text follows
                // under it.
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.howToSolve, Modifier.weight(1f), color = Ink, fontWeight = FontWeight.ExtraBold)
                    // Reads the explanation in the question's own language, which
                    // can differ from the session language.
                    Surface(
                        onClick = { vm.readSolution(it, question.lang) },
                        modifier = Modifier.size(44.dp).semantics { contentDescription = t.readSolution },
                        shape = CircleShape,
                        color = CardBg
                    ) { ObmetroIcon(Ph.SpeakerHigh, "read", color = TrustBlue, modifier = Modifier.padding(10.dp).size(24.dp)) }
                }
                // it is the chosen explanation: the question's own text, otherwise the topic's
                // non-blank how.
                Text(it, color = Ink, lineHeight = 22.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        // In this file the Next button appears only here, inside the wrong-answer reveal.
        BigButton(t.next, remember(vm) { QuizAdvance(vm) }, color = TrustBlue)
    }
}

/**
 * A null show draws nothing, an image show goes to QuestionImage, and anything else is drawn as
 * text in a tinted box.
 */
@Composable
fun QuestionShow(show: String?) {
    show ?: return
    if (isImageShow(show)) {
        QuestionImage(show)
        return
    }
    val reading = readableShow(show)
    // "long" marks a single-line show that readableShow rejects. Such a show is drawn at 30 sp and
    // centred, while a multi-line one stays at 16 sp with a tighter line height.
    val long = !reading && !show.contains('\n')
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (reading) PastelCream else PastelSky.copy(alpha = 0.6f))
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            show,
            color = Ink,
            fontSize = if (long) 30.sp else 16.sp,
            fontWeight = if (reading) FontWeight.Normal else FontWeight.ExtraBold,
            textAlign = if (reading) TextAlign.Start else TextAlign.Center,
            lineHeight = if (long) 38.sp else 25.sp
        )
    }
}

@Composable
private fun Choices(q: Question, picked: String?, t: UiStrings, onPick: (String) -> Unit) {
    // If any choice is longer than 18 characters, the grid uses one column at 16 sp; otherwise it
    // uses two columns at 21 sp. For example, a single 20-character choice puts every choice on
    // its own row.
    val longChoices = q.choices.any { it.length > 18 }
    val rows = if (longChoices) q.choices.chunked(1) else q.choices.chunked(2)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for (row in rows) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (c in row) {
                    Choice(
                        c, c == q.answer, picked, t, onPick,
                        Modifier.weight(1f),
                        if (longChoices) 16 else 21
                    )
                }
                // With an odd number of choices in two columns, the last row has one choice. The
                // weighted spacer keeps it at half width instead of stretching it across the row.
                if (row.size == 1 && !longChoices) Spacer(Modifier.weight(1f))
            }
        }
    }
}

// One answer button; its colour, border and shake animation reflect the pick.
@Composable
private fun Choice(
    text: String, isAnswer: Boolean, picked: String?,
    t: UiStrings,
    onPick: (String) -> Unit,
    modifier: Modifier, size: Int
) {
    // Once anything is picked, every choice shows the outcome, not just the tapped one.
    val answered = picked != null
    val isPicked = text == picked
    // Before a pick, all choices are cream. After a pick, the right answer turns green, a wrong
    // pick turns red and the rest fade to half alpha.
    val bgBase = when {
        !answered -> pastelCream
        isAnswer -> goodBg
        isPicked -> badBg
        else -> pastelCream.copy(alpha = 0.5f)
    }
    val bg by animateColorAsState(bgBase, label = "choice")
    val border = when {
        answered && isAnswer -> BorderStroke(3.dp, good)
        answered && isPicked -> BorderStroke(3.dp, bad)
        else -> null
    }
    // Shake offset for wrong feedback
    val shake = remember { Animatable(0f) }
    // The view is needed for haptic feedback from inside the effect.
    val view = LocalView.current
    // Keyed on isPicked and answered, so the effect runs again when a pick lands, and only the
    // tapped choice reacts. animateTo suspends, so the offsets play one after another and end at
    // 0, leaving the button where it started.
    LaunchedEffect(isPicked, answered) {
        if (isPicked && answered) {
            if (isAnswer) {
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            } else {
                view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                for (v in listOf(-10f, 10f, -6f, 6f, 0f)) {
                    shake.animateTo(v)
                }
            }
        }
    }
    // enabled is false after any pick, so only one answer per question is accepted. The shake is
    // applied in graphicsLayer, so it moves the drawing without re-measuring the layout.
    Surface(
        onClick = { onPick(text) },
        enabled = !answered,
        color = bg,
        shape = RoundedCornerShape(18.dp),
        border = border,
        modifier = modifier
            .heightIn(min = 64.dp)
            .graphicsLayer { translationX = shake.value }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.padding(12.dp)
        ) {
            // A check mark goes on the right answer and a cross only on a wrong pick; the other
            // choices show no icon.
            if (answered && isAnswer) {
                Icon(Icons.Rounded.Check, contentDescription = t.correct, tint = good,
                    modifier = Modifier.padding(end = 4.dp).size(size.dp))
            } else if (answered && isPicked && !isAnswer) {
                Icon(Icons.Rounded.Close, contentDescription = t.wrong, tint = bad,
                    modifier = Modifier.padding(end = 4.dp).size(size.dp))
            }
            Text(
                text = text,
                color = ink,
                fontWeight = FontWeight.ExtraBold,
                fontSize = size.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Result screen shown after a test: stars, a message, the score and the follow-up buttons.
@Composable
fun Result(
    s: QuizState,
    t: UiStrings,
    onAgain: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onBack: () -> Unit,
    homeworkNote: String? = null,
) {
    // The star count picks the badge, its colours and the headline below.
    val star = stars(s.correct, s.questions.size)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // visible is always true, so only the scale-and-fade entrance plays, once, when the result
        // first composes.
        AnimatedVisibility(true, enter = scaleIn() + fadeIn()) {
            // Icon and gradient depend on the number of stars earned
            val look = when (star) {
                // Three stars get the trophy, zero stars get the fitness icon, and any other count
                // gets the celebration look.
                3 -> Look(Icons.Rounded.EmojiEvents, SunnyYellow, EnergyOrange)
                0 -> Look(Icons.Rounded.FitnessCenter, Color(0xFF42A5F5), DeepBlue)
                else -> Look(Icons.Rounded.Celebration, Color(0xFFEC407A), Color(0xFF6A1B9A))
            }
            Box(
                Modifier.size(132.dp).background(look.brush, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(look.icon, null, Modifier.size(82.dp), tint = Color.White) }
        }
        Spacer(Modifier.height(14.dp))
        StarRow(star, 42.dp)
        Spacer(Modifier.height(8.dp))
        // Three stars show t.great, one or two show t.well, and zero shows t.goodTry.
        Text(
            if (star == 3) t.great else if (star > 0) t.well else t.goodTry,
            color = Ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(t.result(s.questions.size, s.correct), color = Ink.copy(0.65f), fontSize = 16.sp)
        // The homework note appears only when the caller passes one, which QuizScreen does only
        // for homework.
        if (homeworkNote != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                homeworkNote,
                Modifier
                    .fillMaxWidth()
                    .background(SunnyYellow.copy(0.2f), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                color = Ink,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Next and retry appear only when their callbacks are non-null; the back button is always
        // shown last.
        if (onNext != null) { BigButton(t.nextTest, onNext, color = Good); Spacer(Modifier.height(10.dp)) }
        if (onAgain != null) { BigButton(t.again, onAgain); Spacer(Modifier.height(10.dp)) }
        BigButton(t.backToTests, onBack, color = TrustBlue)
    }
}
