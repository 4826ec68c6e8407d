/*
 * Builds the study screens for one unit: a topic list, a topic's list of tests and booklets, and a
 * topic's lesson note that can be read aloud, plus a shared colored header and a numbered badge.
 * Each screen finds its grade, subject and unit in app.catalog by id. TopicsScreen reports a
 * tapped topic's position through onTopic, and TestsScreen and NoteScreen take such a position and
 * look the topic up again with topicsOf. Scores come from app.progress state collected with the
 * lifecycle, so rows redraw when results change, while catalog lookups are remembered once per
 * screen.
 */
package app.obmetro.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.lang
import app.obmetro.data.timeUp
import app.obmetro.data.topicScores
import app.obmetro.data.voiceOn
import app.obmetro.domain.Speech
import app.obmetro.domain.TopicNote
import app.obmetro.domain.passedTests
import app.obmetro.domain.testsOf
import app.obmetro.domain.topicsOf
import app.obmetro.domain.unitKey
import app.obmetro.ui.booklet.bookletCountOf

/** Renkli başlık — çalışma ekranlarında ortak. */
@Composable
fun StudyHeader(look: Look, title: String, subtitle: String, onBack: () -> Unit) {
    // The bottom corners are clipped before the brush is drawn, so the gradient follows the
    // rounded shape; statusBarsPadding comes after the background, so the color reaches up under
    // the status bar while the content sits below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomEnd = 32.dp, bottomStart = 32.dp))
            .background(look.brush)
            .statusBarsPadding()
            .padding(start = 16.dp, end = 20.dp, top = 8.dp, bottom = 22.dp),
    ) {
        // The round back button is a translucent white Surface, so it takes on the subject's
        // gradient behind it; a tap only calls onBack.
        Surface(
            onClick = onBack,
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.2f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Geri",
                    tint = Color.White, modifier = Modifier.size(26.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(62.dp)
                    .background(Color.White, RoundedCornerShape(19.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is tinted with look.to on a white tile, so it matches the header
                // gradient without repeating the brush.
                Icon(look.icon, contentDescription = null,
                    tint = look.to, modifier = Modifier.size(38.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(title, color = Color.White, fontSize = 24.sp,
                    fontWeight = FontWeight.Black, lineHeight = 29.sp)
                Text(subtitle, color = Color.White.copy(alpha = 0.92f), fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Draws a round badge for a zero-based position i, shown as i + 1, or a check mark once done is
 * true.
 */
@Composable
internal fun Numbered(i: Int, done: Boolean, look: Look) {
    // Both branches must give a Brush, because look.brush is one, so the plain done color is made
    // as a gradient between two equal stops.
    Box(
        modifier = Modifier.size(44.dp)
            .background(
                if (done) Brush.linearGradient(listOf(good, good)) else look.brush,
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (done) {
            Icon(Icons.Rounded.Check, contentDescription = "Tamamlandı",
                tint = Color.White, modifier = Modifier.size(24.dp))
        } else {
            Text(
                (i + 1).toString(), color = Color.White, fontSize = 18.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/** Ünite özeti, hedefleri ve PDF föyü bağlantısı. */
@Composable
private fun UnitGuide(unit: app.obmetro.domain.Unit, gradeId: String, subjectId: String) {
    // Renders nothing when the unit has no summary, so callers can add this item unconditionally.
    val summary = unit.summary ?: return
    val context = LocalContext.current
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp),
        shape = RoundedCornerShape(20.dp),
        color = cardBg,
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Bu ünitede neler var?", color = ink,
                fontSize = 17.sp, fontWeight = FontWeight.Black)
            Text(summary.summary, color = ink.copy(alpha = 0.75f),
                lineHeight = 22.sp, modifier = Modifier.padding(top = 4.dp))
            // Each goal becomes its own checked row; an empty goal list leaves only the summary
            // and the button.
            summary.goals.forEach { g ->
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Rounded.Check, null, tint = good, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(g, color = ink, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Opens the unit's PDF with ACTION_VIEW, so whichever app handles the link shows it.
            // The path is built from the three ids; for example grade "5", subject "fen" and unit
            // "u2" end in /pdf/5/fen/u2.pdf.
            BigButton("Ünite föyünü aç (PDF)", {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://lessons.example/pdf/$gradeId/$subjectId/${unit.id}.pdf"))
                )
            }, color = trustBlue)
        }
    }
}

/**
 * Orders the spoken parts as title, intro, each point, then how; the worked example and the tip
 * are not read. A note with three points gives six Speech items.
 */
private fun noteSpeech(title: String, n: TopicNote): List<Speech> = buildList {
    add(Speech(title))
    add(Speech(n.intro))
    n.points.forEach { add(Speech(it)) }
    add(Speech(n.how))
}

/** Konunun anlatım ekranı. */
@Composable
fun NoteScreen(
    app: ObmetroApp, gradeId: String, subjectId: String, unitId: String,
    topicIndex: Int, onBack: () -> Unit,
) {
    // first throws NoSuchElementException when an id has no match, so all three ids must exist in
    // the catalog. The lookup is remembered without keys and runs once while this screen stays in
    // composition.
    val unit = remember {
        app.catalog.grades.first { it.id == gradeId }
            .subjects.first { it.id == subjectId }
            .units.first { it.id == unitId }
    }
    // topicIndex must be a valid position in topicsOf(unit), otherwise the list access throws.
    val topic = remember { topicsOf(unit)[topicIndex] }
    // A topic without a note renders nothing at all, not even the header.
    val note = topic.note ?: return
    // Reads the progress value once and remembers it, so this check is not re-evaluated while the
    // note stays open.
    val outOfTime = remember { app.progress.state.value.timeUp() }
    if (outOfTime) {
        // Returning here skips StudyClock, the speech state and the whole note layout.
        return TimeUp(onBack)
    }
    StudyClock(app)
    // Drives the button label, so it reads "Hazırlanıyor…" while the speaker reports loading.
    val loading by app.speaker.loading.collectAsStateWithLifecycle()

    // Ekran kapanınca sesi sustur.
    DisposableEffect(note) { onDispose { app.speaker.stop() } }

    // The whole note scrolls as one column, header included, because the intro, points and example
    // can be long.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val look = lookOf(subjectId)
        StudyHeader(look, topic.title, "Konu anlatımı", onBack)

        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each tap calls readAloud with the full speech list built by noteSpeech and the note
            // itself.
            BigButton(
                text = if (loading) "Hazırlanıyor…" else "Konuyu dinle",
                onClick = { app.speaker.readAloud(noteSpeech(topic.title, note), note) },
                color = trustBlue,
            )

            Text(note.intro, color = ink, fontSize = 17.sp, lineHeight = 25.sp)

            // Önemli noktalar.
            note.points.forEach {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Rounded.Check, null,
                        tint = good, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(it, color = ink, fontSize = 16.sp, lineHeight = 23.sp)
                }
            }

            // Çözümlü örnek.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(pastelSky.copy(alpha = 0.6f))
                    .padding(14.dp),
            ) {
                Text("Çözümlü örnek", color = ink, fontWeight = FontWeight.Black)
                Text(note.example.q, color = ink, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp))
                // Steps are numbered from 1 in the text, so the first step shows as "1. …".
                note.example.steps.forEachIndexed { i, s ->
                    Text("${i + 1}. $s", color = ink, lineHeight = 22.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
                Text("Cevap: ${note.example.a}", color = ink,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 6.dp))
            }

            // Nasıl çözülür.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(sunnyYellow.copy(alpha = 0.2f))
                    .padding(14.dp),
            ) {
                Text("Nasıl çözülür?", color = ink, fontWeight = FontWeight.Black)
                Text(note.how, color = ink, lineHeight = 22.sp,
                    modifier = Modifier.padding(top = 4.dp))
                // The "Aklında kalsın" line appears only when the note has a tip.
                note.tip?.let {
                    Text("Aklında kalsın: $it", color = ink, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }

            // Leaves through onBack, the same callback as the header's back button.
            BigButton("Testlere geç", onClick = onBack)
        }
    }
}

/** Bir ünitenin konuları. */
@Composable
fun TopicsScreen(
    app: ObmetroApp, gradeId: String, subjectId: String, unitId: String,
    onTopic: (Int) -> Unit, onBack: () -> Unit,
) {
    // Collected with the lifecycle, so each topic row recomposes with fresh scores when progress
    // changes.
    val progress by app.progress.state.collectAsStateWithLifecycle()
    // Grade and subject must exist, or first throws; the subject is kept because its title feeds
    // the header subtitle.
    val subject = remember {
        app.catalog.grades.first { it.id == gradeId }
            .subjects.first { it.id == subjectId }
    }
    val unit = remember { subject.units.first { it.id == unitId } }
    val look = lookOf(subjectId)
    // Builds the key under which this unit's scores are stored; topicScores reads each row's
    // scores through it.
    val key = unitKey(gradeId, subjectId, unitId)
    // Not remembered, so it is rebuilt on every recomposition of this screen.
    val topics = topicsOf(unit)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The subtitle joins the subject title and the topic count, e.g. four topics give
        // "<subject> · 4 konu".
        item { StudyHeader(look, unit.title, "${subject.title} · ${topics.size} konu", onBack) }

        item { UnitGuide(unit, gradeId, subjectId) }

        item {
            Text("KONULAR", modifier = Modifier.padding(horizontal = 20.dp),
                color = ink.copy(alpha = 0.62f), fontSize = 15.sp, fontWeight = FontWeight.Black)
        }

        // Topic ids serve as lazy list keys, so they must be unique within the unit; Compose
        // rejects duplicate keys.
        itemsIndexed(topics, key = { _, t -> t.id }) { index, topic ->
            val scores = progress.topicScores(key, unit, index)
            // The click handler is remembered per onTopic and index, so each row keeps the same
            // TopicSelectAction instance across recompositions.
            Surface(
                onClick = remember(onTopic, index) { TopicSelectAction(onTopic, index) },
                modifier = Modifier.padding(horizontal = 16.dp),
                shape = RoundedCornerShape(20.dp),
                color = cardBg,
                shadowElevation = 1.dp,
            ) { TopicRowContent(index, topic, scores, look, passedTests(topic, scores))() }
        }
    }
}

/** Bir konunun testleri. */
@Composable
fun TestsScreen(
    app: ObmetroApp, gradeId: String, subjectId: String, unitId: String,
    topicIndex: Int, onNote: () -> Unit, onTest: (Int) -> Unit, onBooklet: (Int) -> Unit = {}, onBack: () -> Unit,
) {
    // The same progress flow as TopicsScreen, so a finished test shows up here on return.
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val subject = remember {
        app.catalog.grades.first { it.id == gradeId }
            .subjects.first { it.id == subjectId }
    }
    val unit = remember { subject.units.first { it.id == unitId } }
    // As in NoteScreen, topicIndex must be a valid position in topicsOf(unit).
    val topic = remember { topicsOf(unit)[topicIndex] }
    val look = lookOf(subjectId)
    // Scores for this one topic, keyed by grade, subject and unit; their count also sets how many
    // test rows follow.
    val scores = progress.topicScores(unitKey(gradeId, subjectId, unitId), unit, topicIndex)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // Shows passed over total, e.g. 2 passed of 5 tests gives "2/5 test geçildi".
            StudyHeader(look, topic.title,
                "${passedTests(topic, scores)}/${testsOf(topic)} test geçildi", onBack)
        }

        // Konusu olmayan ünitede ünite rehberi burada gösterilir.
        if (unit.topics.isEmpty()) {
            item { UnitGuide(unit, gradeId, subjectId) }
        }

        // Konu anlatımı.
        topic.note?.let {
            // The lesson card is added only when the topic has a note; tapping it calls onNote.
            item {
                Surface(
                    onClick = onNote,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = pastelSky, shadowElevation = 1.dp,
                ) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.AutoMirrored.Rounded.MenuBook, null, tint = trustBlue)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Konu anlatımı", color = ink, fontWeight = FontWeight.ExtraBold)
                            Text("Önce öğren, sonra test çöz", color = ink, fontSize = 15.sp)
                        }
                        Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, tint = ink.copy(alpha = 0.5f))
                    }
                }
            }
        }

        // The listen toggle gets the saved language, the grade id, the saved voice setting and the
        // UI strings for that language, all from the collected progress.
        item { ListenToggle(progress.lang, gradeId, progress.voiceOn, uiStrings(progress.lang),
            Modifier.padding(horizontal = 16.dp)) }

        item {
            Text("TESTLER",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = ink.copy(alpha = 0.62f), fontSize = 15.sp, fontWeight = FontWeight.Black)
        }

        // One row per score entry; the returned content is invoked with the item scope and the
        // row's zero-based index.
        items(scores.size) { TestsItemContent(scores, topic, onTest, look)(this, it) }

        // Test kitapçıkları.
        val booklets = bookletCountOf(topic.bank)
        // The booklet heading and cards are added only when the topic's bank yields at least one
        // booklet.
        if (booklets > 0) {
            item {
                Text(
                    "TEST KİTAPÇIĞI", modifier = Modifier.padding(horizontal = 20.dp),
                    color = ink.copy(alpha = 0.62f), fontSize = 15.sp, fontWeight = FontWeight.Black,
                )
            }
            // k is zero-based and shown as k + 1; onBooklet gets the zero-based k and defaults to
            // doing nothing.
            items(booklets) { k ->
                Surface(
                    onClick = { onBooklet(k) }, modifier = Modifier.padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(20.dp), color = cardBg, shadowElevation = 1.dp,
                ) {
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(14.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            "Kitapçık ${k + 1}", color = ink, fontSize = 17.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Text(
                            "A4 sayfada test kitapçığı; kalem, optik form, süre, PDF",
                            color = ink.copy(alpha = 0.62f), fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/** One test's row: number badge, title, best score or the test's size, and the done mark. */
@Composable
internal fun TestsCardContent(t: Int, gained: Int, look: Look, score: Int, size: Int) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A test with a star counts as passed, as in the header's passed count.
        Numbered(t, gained > 0, look)
        Spacer(Modifier.width(12.dp))
        // A positive best score shows against the test's size, e.g. 7 of 10 gives "En iyi: 7/10".
        Column(Modifier.weight(1f)) {
            Text("Test ${t + 1}", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            // A score of 0 counts as untried and shows the test's size, so a real zero
            // result looks the same as no attempt.
            Text(if (score > 0) "En iyi: $score/$size" else "$size soru", color = ink.copy(alpha = 0.6f),
                fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2)
        }
        // The trailing icon uses the same gained > 0 test as the badge, so a passed test shows a
        // green check circle and any other test a blue arrow.
        Icon(
            if (gained > 0) Icons.Rounded.CheckCircle else Icons.AutoMirrored.Rounded.ArrowForward,
            null, tint = if (gained > 0) good else trustBlue,
        )
    }
}
