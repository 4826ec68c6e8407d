/*
 * Holds the screens for a premium-only mixed exam and for re-solving past mistakes, plus the lock
 * screen shown without premium and a shared end-of-run summary. ExamScreen and MistakesScreen each
 * collect session and progress state. They leave for TimeUp when the time check made on first
 * composition is true, then show PremiumLock unless the account's premium flag is exactly true,
 * and only then hand off to a private run composable. Each run creates a keyed QuizViewModel from
 * a QuizSpec, whose build lambda makes the questions and whose callbacks write progress. QuizFrame
 * then hosts the quiz and calls back into RunResult to draw the summary.
 */
package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.obmetro.ObmetroApp
import app.obmetro.data.clearMistake
import app.obmetro.data.isStudent
import app.obmetro.data.lang
import app.obmetro.data.mistakes
import app.obmetro.data.recordExam
import app.obmetro.data.timeUp
import app.obmetro.domain.Grade
import app.obmetro.domain.Rng
import app.obmetro.domain.Subject
import app.obmetro.domain.buildExam
import app.obmetro.domain.examRows
import app.obmetro.domain.shuffle

import kotlin.math.roundToInt

// Exam and mistakes review, plus the Premium gate and the shared run result screen.

const val PRICE_MONTHLY = 99
/**
 * Both prices are interpolated into the plan dialog text, so changing a constant changes every
 * line that quotes it.
 */
const val PRICE_YEARLY = 799

// What Premium unlocks.
val PREMIUM_FEATURES = listOf(
    "Tüm modüller & içerikler", "Gelişmiş ebeveyn portalı",
    "Öncelikli destek", "Offline içerik indirme", "Detaylı başarı raporları",
)

// Premium gate: kaydırılabilir, büyük ikon ve kilidin sebebini açıklayan not.
@Composable
fun PremiumLock(title: String, text: String, onBack: () -> Unit, student: Boolean = false) {
    // Local flag for the plan dialog: it is set only by the plans button, and cleared by onClose
    // on dismiss, confirm or cancel.
    var plans by remember { mutableStateOf(false) }
    if (plans) PlanDialog { plans = false }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        BackHeader(title, onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            IconBadge(Look(Icons.Rounded.WorkspacePremium, SunnyYellow, EnergyOrange), 96.dp)
            Spacer(Modifier.height(14.dp))
            Text(title, color = ink, fontSize = 25.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text(text, color = ink.copy(alpha = .7f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 23.sp)
            Spacer(Modifier.height(14.dp))
            // veli-gate'i şeffaf sebepleriyle söyle
            Text(if (student) "Bu bölüm bu hesapta kapalı." else "Bu bölüm Premium ile açılır. Ebeveynine sorabilirsin.",
                Modifier.fillMaxWidth().background(SunnyYellow.copy(.2f), RoundedCornerShape(16.dp)).padding(12.dp),
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // Students get the closed-on-this-account note and no button, so they can never open
            // the plan dialog from here.
            if (!student) {
                Spacer(Modifier.height(18.dp))
                BigButton("Planları gör", onClick = { plans = true })
            }
        }
    }
}

// Paket seçimi: özellikler ve fiyatlar, fiyatlandırma sayfasına bağlantı.
@Composable
fun PlanDialog(onClose: () -> Unit) {
    // The handler is read here during composition, because CompositionLocal values can't be read
    // inside the non-composable onClick lambda below.
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Premium", color = ink, fontWeight = FontWeight.Black, fontSize = 20.sp) },
        text = { Column {
            PREMIUM_FEATURES.forEach { Text("• $it", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(6.dp))
            Text("$PRICE_MONTHLY TL / ay · $PRICE_YEARLY TL / yıl", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // Repeats the monthly price as the starting price of the parent portal, drawn in a
            // smaller, faded style as fine print.
            Text("Gelişmiş ebeveyn portalı aylık $PRICE_MONTHLY TL’den başlar.", color = ink.copy(.6f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text("Aylık paket harici işleyiciyle yürür; yıllık paket doğrudan mağazada alınır.", color = ink.copy(.6f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        } },
        // Closes the dialog, then opens the pricing page.
        confirmButton = { TextButton(onClick = {
            onClose(); uriHandler.openUri("https://app.example/fiyatlandirma")
        }) { Text("Planları gör", fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onClose) { Text("Vazgeç", fontWeight = FontWeight.Bold) } },
    )
}

// End-of-run summary: a friendly BADGE icon + headline (not a cold number), then a
// small stat grid, then retry / back.
@Composable
fun RunResult(look: Look, title: String, note: String, stats: List<Pair<String, String>>, onAgain: (() -> Unit)?, onBack: () -> Unit, t: UiStrings = uiStrings("tr"), extra: @Composable () -> Unit = {}) {
    // The scroll keeps long stat lists and large extra content reachable on short screens; the
    // bottom padding leaves room under the back button.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        IconBadge(look, 96.dp)
        Spacer(Modifier.height(14.dp))
        Text(title, color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text(note, color = ink.copy(.7f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 22.sp, modifier = Modifier.padding(top = 6.dp))
        Spacer(Modifier.height(14.dp))
        // Stat cards: up to three share one row, more wrap two per row.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Chunk size is the list size for up to three stats, else two: 2 stats give one row of
            // 2, 3 give one row of 3, 4 give 2+2 and 5 give 2+2+1. coerceAtLeast(1) matters for an
            // empty list, because chunked(0) throws, while chunked(1) on an empty list simply
            // yields no rows.
            stats.chunked(if (stats.size <= 3) stats.size.coerceAtLeast(1) else 2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { (l, v) ->
                        Surface(Modifier.weight(1f), shape = RoundedCornerShape(18.dp), color = cardBg, shadowElevation = 1.dp) {
                            Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                                // The value is kept to one line while the label below may wrap.
                                Text(v, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1)
                                Text(l, color = ink.copy(.65f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
        // Caller-supplied content sits between the stat grid and the buttons; the exam passes its
        // per-unit table here.
        extra()
        Spacer(Modifier.height(18.dp))
        // Retry is optional: without onAgain only the back button is shown.
        if (onAgain != null) { BigButton(t.again, onAgain); Spacer(Modifier.height(10.dp)) }
        BigButton(t.back, onBack, color = TrustBlue)
    }
}

// A card that groups related rows.
@Composable
private fun Group(content: @Composable () -> Unit) =
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = cardBg, shadowElevation = 1.dp, content = content)

@Composable
fun ExamScreen(app: ObmetroApp, gradeId: String, subjectId: String, onBack: () -> Unit) {
    val session by app.session.state.collectAsStateWithLifecycle()
    // Looked up once per composition; first throws NoSuchElementException when no grade or subject
    // has the given id.
    val grade = remember { app.catalog.grades.first { it.id == gradeId } }
    val subject = remember { grade.subjects.first { it.id == subjectId } }
    // Read once from the current progress value rather than collected, so the time check is fixed
    // when the screen first composes.
    val timeUp = remember { app.progress.state.value.timeUp() }
    if (timeUp) { TimeUp(onBack); return }
    // Comparing with true also sends a null session or a null account to the lock screen.
    if (session?.account?.premium != true) {
        PremiumLock("Deneme Sınavı", "Tüm ünitelerden 20 soruluk karma sınav çöz, hangi ünitede eksiğin olduğunu gör.", onBack, student = session?.account.isStudent())
        return
    }
    ExamRun(app, grade, subject, onBack)
}

@Composable
private fun ExamRun(app: ObmetroApp, grade: Grade, subject: Subject, onBack: () -> Unit) {
    // The key holds both ids, so each grade and subject pair gets its own view model within the
    // owner, and the initializer runs only when none exists yet for that key.
    val vm: QuizViewModel = viewModel(key = "exam/${grade.id}/${subject.id}", factory = viewModelFactory { initializer {
        QuizViewModel(app, QuizSpec(
            build = { buildExam(grade.id, subject, { Math.random() }) },
            onFinish = { p, q -> p.recordExam("${grade.title} ${subject.title}", q.correct, q.questions.size) },
        ))
    } })
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val t = uiStrings(progress.lang)
    QuizFrame(app, vm, t.examTitle + " · " + subject.title, null, onBack) { r ->
        // Per-unit breakdown; units under 70% count as weak.
        val rows = examRows(subject, r.questions, r.wrong)
        val weak = rows.filter { it.right.toDouble() / it.total < 0.7 }
        RunResult(
            look = Look(Icons.Rounded.EmojiEvents, SunnyYellow, EnergyOrange),
            title = t.success((r.correct * 100.0 / r.questions.size).roundToInt()),
            note = if (weak.isEmpty()) t.allGood else t.weakUnits(weak.joinToString(", ") { it.title }),
            stats = listOf(t.correct to "${r.correct}", t.wrong to "${r.wrong.size}"),
            onAgain = vm.againUnless(progress), onBack = onBack, t = t,
            extra = { Spacer(Modifier.height(14.dp)); Group { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { rows.forEach { row ->
                Row { Text(row.title, Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("${row.right}/${row.total}", color = ink.copy(.65f), fontSize = 14.sp, fontWeight = FontWeight.Bold) } } } } },
        )
    }
}

@Composable
fun MistakesScreen(app: ObmetroApp, onBack: () -> Unit) {
    // Premium-gate the whole screen like Exam.
    val session by app.session.state.collectAsStateWithLifecycle()
    val progress by app.progress.state.collectAsStateWithLifecycle()
    // As in ExamScreen, time is checked once at first composition, while waiting below follows the
    // collected progress and updates.
    val timeUp = remember { app.progress.state.value.timeUp() }
    // Number of wrong questions waiting, shown on the lock screen.
    val waiting = progress.mistakes.size
    if (timeUp) { TimeUp(onBack); return }
    if (session?.account?.premium != true) {
        PremiumLock(
            "Hatalarım",
            (if (waiting > 0) "Yanlış yaptığın $waiting soru seni bekliyor. " else "") +
                "Yanlışlarını tekrar çöz, düzelttiklerin listeden silinsin.",
            onBack, student = session?.account.isStudent(),
        ); return
    }
    MistakesRun(app, onBack)
}

@Composable
private fun MistakesRun(app: ObmetroApp, onBack: () -> Unit) {
    // The key is fixed, so every opening of this screen within the same owner reuses one view
    // model.
    val vm: QuizViewModel = viewModel(key = "mistakes", factory = viewModelFactory { initializer {
        QuizViewModel(app, QuizSpec(
            // Up to 10 shuffled mistakes, each with shuffled choices.
            build = { Rng { Math.random() }.let { rng -> shuffle(rng, app.progress.state.value.mistakes).take(10).map { q -> q.copy(choices = shuffle(rng, q.choices)) } } },
            onRight = { p, q -> p.clearMistake(q) },
        ))
    } })
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val t = uiStrings(progress.lang)
    // This block draws a no-mistakes message with only a back button, instead of a quiz.
    QuizFrame(app, vm, t.mistakesTitle, null, onBack, {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
            IconBadge(Look(Icons.Rounded.EmojiEvents, SunnyYellow, EnergyOrange), 96.dp)
            Spacer(Modifier.height(14.dp))
            Text(t.noMistakes, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(18.dp))
                BigButton(t.back, onBack, color = TrustBlue)
            }
        }
    }) { r ->
        RunResult(
            look = lookOf("fen").copy(icon = Icons.Rounded.Replay),
            title = if (r.correct == r.questions.size) t.fixedAll else t.fine,
            note = t.clearedNote(r.correct),
            stats = listOf(t.fixed to "${r.correct}", t.left to "${progress.mistakes.size}"),
            onAgain = vm.againUnless(progress), onBack = onBack, t = t,
        )
    }
}
