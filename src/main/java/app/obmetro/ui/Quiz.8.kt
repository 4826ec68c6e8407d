package app.obmetro.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun QuizRound(s: UiState, vm: QuizViewModel) {
    val t = s.strings
    val q = s.currentQuestion
    // Nothing is drawn while there is no current question; the screen stays blank instead of
    // showing an empty card.
    q?.let { question ->
        Column(Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState()).padding(20.dp)) {
            PersonBox(question, t)
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(CardBg)
                    .border(1.dp, Line, RoundedCornerShape(24.dp))
                    .padding(18.dp)
            ) {
                // round is zero-based, so round 0 of total 10 reads as question 1 out of 10.
                Text("${t.q} ${s.round + 1} ${t.outOf} ${s.total} · ${t.va}", color = TrustBlue, fontWeight = FontWeight.ExtraBold)
                // Each line of the prompt gets its own Text, so line breaks in the prompt become
                // separate headline rows.
                question.prompt.lines().forEach {
                    Text(it, color = Ink, style = MaterialTheme.typography.headlineMedium)
                }
                question.subtext?.let { Text(it, color = Ink, style = MaterialTheme.typography.titleLarge) }
            }
            Spacer(Modifier.height(12.dp))
            // Options are laid out two per row; with an odd count the last row holds one card,
            // which weight(1f) stretches to the full width.
            question.options.chunked(2).forEachIndexed { rowIndex, row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // rowIndex * 2 + colIndex gives back the position in options, e.g. row 1,
                    // column 0 is option 2, which is what selectAnswer and correctIndex use.
                    row.forEachIndexed { colIndex, opt ->
                        val index = rowIndex * 2 + colIndex
                        // Order matters: a selected option that is also correct must match RIGHT
                        // before the REVEAL branch can claim it.
                        val mode = when {
                            index == s.selected && index == question.correctIndex -> AnswerMode.RIGHT
                            index == s.selected -> AnswerMode.WRONG
                            index == question.correctIndex -> AnswerMode.REVEAL
                            else -> AnswerMode.NORMAL
                        }
                        // A fixed height keeps both cards in a row the same size whatever their
                        // text.
                        OptionCard(opt, mode, { vm.selectAnswer(index) }, Modifier.weight(1f).height(132.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // Before any answer is picked, only the back button is shown.
            if (s.selected != null) {
                // Keyed on whether the pick is correct, so the button crossfades when that result
                // flips.
                AnimatedContent(
                    targetState = s.selected == question.correctIndex,
                    transitionSpec = { fadeIn(tween(120)) togetherWith fadeOut(tween(100)) },
                    label = "tryagain"
                ) { correct ->
                    val label = if (s.attempts == 1 && (s.selected != question.correctIndex || correct)) t.tryAgain else t.next
                    BigButton(label, nextAction(vm), null, TrustBlue, false, null)
                }
                val how = roundExplain(s.lang, question)
                AnimatedVisibility(
                    visible = s.showSolution,
                    enter = expandVertically(spring(stiffness = Spring.StiffnessLow)) + fadeIn(tween(140)),
                    exit = shrinkVertically(tween(90)) + fadeOut(tween(80))
                ) {
                    Column(Modifier.padding(top = 16.dp)) {
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SunnyYellow.copy(alpha = 0.2f)).padding(14.dp)) {
                            Text("${t.correctAnswer}: ${question.answer}", color = Ink, fontWeight = FontWeight.ExtraBold)
                            // The question's own explanation wins over the generated one
                            (question.explain ?: how)?.let {
                                Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(t.howToSolve, Modifier.weight(1f), color = Ink, fontWeight = FontWeight.ExtraBold)
                                    // Reads the explanation in the question's own language, which
                                    // can differ from s.lang.
                                    Surface(
                                        onClick = { vm.readSolution(it, question.lang) },
                                        modifier = Modifier.size(44.dp).semantics { contentDescription = t.readSolution },
                                        shape = CircleShape,
                                        color = CardBg
                                    ) { ObmetroIcon(Ph.SpeakerHigh, "read", color = TrustBlue, modifier = Modifier.padding(10.dp).size(24.dp)) }
                                }
                                Text(it, color = Ink, lineHeight = 22.sp, modifier = Modifier.padding(top = 2.dp))
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        BigButton(t.next, vm::next, color = TrustBlue)
                    }
                }
            } else {
                BigButton(t.back, vm::back, Ph.ArrowLeft, SoftWhite, true, null)
            }
        }
    }
}
