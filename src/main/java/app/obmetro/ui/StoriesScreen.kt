/*
 * Shows the list of voiced stories and, once one is picked, walks through its pages. StoriesScreen
 * holds which story is open as a saved id. StoryRun holds the page, the quiz score and the wrong
 * pick per page. Every move goes through nodeId, whose keys reset the wrong pick and the ending
 * flag, while an effect keyed on the page reads it aloud and saves progress at an ending.
 */
package app.obmetro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.STORIES
import app.obmetro.data.disabled
import app.obmetro.data.endings
import app.obmetro.data.finishSession
import app.obmetro.data.markStoryDone
import app.obmetro.data.recordAnswer
import app.obmetro.data.storiesDone
import app.obmetro.data.timeUp
import app.obmetro.domain.Speech
import app.obmetro.domain.Story
import kotlinx.coroutines.launch

/** Sesli hikayeler: liste, seçimli hikaye akışı, ara sorular ve sonlar. */
@Composable
fun StoriesScreen(app: ObmetroApp, onBack: () -> Unit) {
    val progress by app.progress.state.collectAsStateWithLifecycle()
    var storyId by rememberSaveable { mutableStateOf<String?>(null) }
    // Back inside a story returns to the list first.
    BackHandler(enabled = storyId != null) { storyId = null }
    // This check comes before the clock and before any story is drawn, so a disabled module also
    // closes a story that is already open.
    if (STORIES in progress.disabled) return ClosedModule(onBack)
    // Checked only on the list, so a story being read is not cut off.
    if (storyId == null && progress.timeUp()) return TimeUp(onBack)
    // GameClock is reached only when the module is open and either time is left or a story is
    // open.
    GameClock(app, STORIES)
    // With firstOrNull, a null id or an id that matches no story shows the list instead of
    // failing.
    val story = app.games.stories.firstOrNull { it.id == storyId }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        BackHeader(story?.title ?: "Sesli Hikayeler") { if (story != null) storyId = null else onBack() }
        if (story == null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Bir hikaye seç, dinle ve sonunu sen belirle!", color = ink.copy(alpha = 0.65f),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                app.games.stories.forEach { s ->
                    Surface(onClick = { storyId = s.id }, shape = RoundedCornerShape(24.dp), color = cardBg, shadowElevation = 1.dp) {
                        StoryCardContent(progress.storiesDone, s, progress.endings)
                    }
                }
            }
        } else StoryRun(app, story, onDone = { storyId = null })
    }
}

@Composable
private fun StoryRun(app: ObmetroApp, story: Story, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on story.id, so opening another story starts at its own start page and resets correct,
    // while recreation keeps the current page.
    var nodeId by rememberSaveable(story.id) { mutableStateOf(story.start) }
    // Quiz answers of this reading: right ones count as the session's score.
    var correct by rememberSaveable(story.id) { mutableStateOf(0) }
    // Keyed on nodeId, so each new page drops the wrong pick and its first try counts again.
    var wrongPick by rememberSaveable(nodeId) { mutableStateOf<String?>(null) }
    // Saved with the page, so a recreated screen does not count the same ending twice.
    var endSaved by rememberSaveable(nodeId) { mutableStateOf(false) }
    // first throws if a choice or quiz points to an id that is not in story.nodes.
    val node = story.nodes.first { it.id == nodeId }
    // One token per StoryRun goes to both speakAll and SpeakerStopOnDispose, so both calls refer
    // to the same reading.
    val voice = remember { Any() }
    DisposableEffect(voice) { SpeakerStopOnDispose(app, voice) }
    // Each page is read aloud as it opens: its spoken lines, or its text when it has none.
    val speech = (node.say.ifEmpty { listOf(node.text) } + listOfNotNull(node.end?.talk)).map { Speech(it) }
    // Keyed on node.id, so this restarts on every page change and again after recreation.
    LaunchedEffect(node.id) {
        app.speaker.speakAll(speech, voice)
        // Reaching an ending records the story, the ending and one finished session.
        if (node.end != null && !endSaved) {
            endSaved = true
            // endSaved is re-created per page, so reaching the same ending on a later run through
            // the story saves it again.
            app.progress.update { it.markStoryDone(story.id, node.id).finishSession(correct, module = STORIES) }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(node.emoji, fontSize = 72.sp)
        Text(node.text, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
            lineHeight = 27.sp, textAlign = TextAlign.Center)
        OutlineButton("Tekrar dinle", { app.speaker.speakAll(speech, voice) })
        // A choice moves to c.next, which resets wrongPick and endSaved through their nodeId keys.
        node.choices?.forEach { c -> BigButton(c.label, { nodeId = c.next }, color = TrustBlue) }
        node.quiz?.let { q ->
            Text(q.question, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            q.options.forEach { o ->
                BigButton(o.label, {
                    // Only the first try of each question is recorded.
                    if (wrongPick == null) scope.launch { app.progress.update { it.recordAnswer(o.correct, STORIES) } }
                    if (o.correct) {
                        // Example: wrong then right records one wrong answer, adds no score and
                        // moves to q.next. Right at once records a right answer and adds one.
                        if (wrongPick == null) correct++
                        nodeId = q.next
                    } else wrongPick = o.label
                }, color = if (o.label == wrongPick) Bad else cardBg)
            }
            // A later wrong pick moves the red highlight to the new option.
            if (wrongPick != null) Text("İpucu: ${q.hint}", color = ink.copy(alpha = 0.75f), fontSize = 15.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
        node.end?.let { end ->
            Surface(shape = RoundedCornerShape(20.dp), color = pastelSky) {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Son · Değer: ${end.value}", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(4.dp))
                    Text(end.talk, color = ink, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
                }
            }
            // Offered only when the story has more than one ending. Zeroing correct makes the next
            // ending's session count only that run.
            if (story.endings > 1) BigButton("Başka bir son bul", { nodeId = story.start; correct = 0 }, color = TrustBlue)
            BigButton("Hikayelere dön", onDone)
        }
    }
}
