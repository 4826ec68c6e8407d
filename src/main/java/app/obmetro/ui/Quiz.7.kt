package app.obmetro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.domain.Question
import app.obmetro.domain.isImageShow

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
        if (hidden) {
            // Each handler is remembered per vm, so the same reference object is passed on every
            // recomposition and is rebuilt only when vm changes.
            val onToggle = remember(vm) { vm::listenToggle }
            val onStop = remember(vm) { vm::listenStop }
            ListenPanel(loading, onToggle, onStop, t)
        } else QuestionShow(q.show)
        // The title row and replay button appear only when the text is visible; while hidden, the
        // listen panel's own toggle and stop controls stand in for them.
        if (!hidden) Row(verticalAlignment = Alignment.Top) {
            // Weight 1f lets the question text take the remaining width, so the 48dp replay button
            // keeps its size beside long questions.
            Text(q.q, Modifier.weight(1f), ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 29.sp)
            Spacer(Modifier.width(10.dp))
            val onReplay = remember(vm) { vm::replayListen }
            // The icon has no description because this Surface already carries t.readQuestion, so
            // the button is announced once.
            Surface(onReplay, Modifier
                .size(48.dp)
                .semantics { contentDescription = t.readQuestion }, shape = CircleShape, color = trustBlue) {
                Box(contentAlignment = Alignment.Center) {
                    if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 3.dp)
                    else Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = Color.White)
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        val onAnswer = remember(vm) { vm::pickAnswer }
        Choices(q, picked, t, onAnswer)

        // Reporting is offered only once an answer has been picked.
        if (picked != null && vm.canReport) ReportQuestion(vm, q, picked == q.answer, t)

        // A wrong answer reveals the explanation.
        AnimatedVisibility(visible = picked != null && picked != q.answer) {
            // This passes the AnimatedVisibility scope, so the content can animate within the
            // reveal.
            roundAnimatedContent(t, vm, q, how, this)
        }
    }
}
