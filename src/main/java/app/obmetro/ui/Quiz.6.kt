package app.obmetro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obmetro.domain.Question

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
    // i must be a valid index into s.questions, or this throws.
    val q = s.questions[i]
    // Only the page for the current index shows the selection; any other page composed here, such
    // as one still animating out, gets null so it never shows an answer picked for a different
    // question.
    val picked = if (i == s.index) s.picked else null
    // The scroll state is remembered inside this page, so each page keeps its own scroll position.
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
            roundQuestionBody(q, vm, i, s, picked, loading, t, revealed, how)
        }
    }
}
