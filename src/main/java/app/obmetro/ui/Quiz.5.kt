package app.obmetro.ui

import androidx.annotation.VisibleForTesting
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun Round(s: QuizState, vm: QuizViewModel, voice: Boolean, loading: Boolean, how: String, t: UiStrings) {
    // A picked answer counts the current question as done. With 5 questions, index 4 and a pick,
    // this gives 5/5 = 1.0.
    val progress by animateFloatAsState((s.index + (if (s.picked == null) 0 else 1)).toFloat() / s.questions.size, label = "progress")
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("${s.index + 1}/${s.questions.size}", color = ink.copy(alpha = .55f), fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CheckCircle, contentDescription = t.correctCount, tint = good, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text("${s.correct}", color = ink.copy(alpha = .55f), fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            // The label names the state a tap switches to, not the current one. The minimum height
            // of 44dp keeps the touch target large.
            Surface(onClick = vm::toggleVoice,
                modifier = Modifier.heightIn(min = 44.dp).semantics { contentDescription = if (voice) t.voiceOffLabel else t.voiceOnLabel },
                shape = CircleShape,
                color = if (voice) trustBlue.copy(alpha = .14f) else ink.copy(alpha = .1f)) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no description because the Surface's semantics already carry
                    // the label.
                    Icon(if (voice) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff, null, Modifier.size(18.dp),
                        tint = if (voice) trustBlue else ink.copy(alpha = .6f))
                    Spacer(Modifier.width(5.dp))
                    Text(if (voice) t.voiceOn else t.voiceOff, color = if (voice) trustBlue else ink.copy(alpha = .6f),
                        fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(8.dp),
        color = energyOrange, trackColor = ink.copy(alpha = .1f), strokeCap = StrokeCap.Round, drawStopIndicator = {})
    val revealed by vm.revealed.collectAsStateWithLifecycle()
    Spacer(Modifier.height(12.dp))
    // The animation is keyed on the question index only, so picking an answer does not slide the
    // card.
    AnimatedContent(s.index, transitionSpec = {
        (slideInHorizontally { it / 3 } + fadeIn()) togetherWith (slideOutHorizontally { -it / 3 } + fadeOut())
    }, label = "question") { index ->
        val q = s.questions[index]
        // AnimatedContent runs this lambda for both the outgoing and the incoming card, each with
        // its own index. This keeps feedback on the card it belongs to during the slide.
        val reveal = revealed == index
        QuestionCard(Modifier) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ConfidenceBadge(s.confidence)
                MathText(q.question, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
                if (reveal) QuizWhaleMascot(mood = MascotMood.Worried, modifier = Modifier.align(Alignment.Start))
                Spacer(Modifier.height(12.dp))
                q.options.forEachIndexed { i, option ->
                    val state = when {
                        !reveal -> AnswerState.Neutral
                        i == q.correct -> AnswerState.Correct
                        i == s.picked -> AnswerState.Wrong
                        else -> AnswerState.Others
                    }
                    // Passes the card's own index rather than s.index, so a tap on a card that is
                    // sliding out stays tied to its own question.
                    AnswerTile(q.options, i, state, { i == s.picked }, { vm.pick(index, i) })
                    Spacer(Modifier.height(8.dp))
                }
                if (reveal) {
                    Spacer(Modifier.height(10.dp))
                    p4mSourceNote(q, t.sourceLabel)?.let { Text(it, color = ink.copy(alpha = .78f), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold) }
                    Text(t.why, color = green, fontWeight = FontWeight.Black)
                    MathText(q.explanation, style = MaterialTheme.typography.bodySmall)
                    // The "how" section is shown only when there is non-blank text for it.
                    if (how.isNotBlank()) { Spacer(Modifier.height(6.dp))
                        Text(t.how, color = trustBlue, fontWeight = FontWeight.Black)
                        MathText(how, style = MaterialTheme.typography.bodySmall, color = ink.copy(alpha = .7f)) }
                    Spacer(Modifier.height(10.dp))
                    Button({ vm.continueAfterFeedback(index) }, Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = energyOrange)) { CheckText(t.next, Modifier.weight(1f)); Text("›", color = white) }
                }
            }
        }
        // The loader is hidden once feedback is shown for this card.
        if (loading && !reveal) {
            GooeyLoader(message = t.working, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * True only for the card of the current question, while nothing is loading, the quiz is not
 * finished, there is no error, no option is selected yet and this question's feedback is not
 * revealed. Any selectedIndex outside the option range counts as unselected; with 4 options, both
 * -1 and 4 do.
 */
@VisibleForTesting internal fun QuizState.canPick(
    absoluteIndex: Int,
    loading: Boolean,
    selectedIndex: Int,
    revealedIndex: Int,
): Boolean =
    index == absoluteIndex && !loading && !finished &&
        error == null && selectedIndex !in options.indices && revealedIndex < index

@Composable private fun ResultRow(label: String, value: String) = Row(Modifier.fillMaxWidth()) {
    Text(label, Modifier.weight(1f)); Text(value, fontWeight = FontWeight.ExtraBold)
}
