package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obmetro.ObmetroApp
import app.obmetro.domain.ChoiceRound
import app.obmetro.domain.PRAISE
import app.obmetro.domain.RETRY
import app.obmetro.domain.Speech

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Handles a tap on a choice: praises and completes on the right answer, otherwise
// counts a mistake and briefly marks the tapped item as wrong.
private fun choiceAttempt(
    v: String, correct: String, app: ObmetroApp, owner: Any, onComplete: (Int) -> Unit, scope: CoroutineScope,
    won: MutableState<Boolean>, mistakes: MutableIntState, wrong: MutableState<String>
) {
    // Taps after the win are ignored, so onComplete runs once and no mistakes are counted later.
    if (won.value) return
    if (v == correct) {
        // onComplete receives the number of wrong taps made before this one.
        won.value = true; app.speaker.say(PRAISE.random(), owner); onComplete(mistakes.intValue)
    } else {
        // Clearing only if the mark still shows this item keeps an older timer from erasing the
        // mark of a newer wrong tap.
        app.speaker.say(RETRY.random(), owner); wrong.value = v; mistakes.intValue++
        scope.launch { delay(500); if (wrong.value == v) wrong.value = "" }
    }
}

@Composable
private fun ChoiceRoundView(app: ObmetroApp, owner: Any, r: ChoiceRound, onComplete: (Int) -> Unit, swatch: Boolean) {
    SayOnOpen(app, owner, r.say)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PromptBar(r.prompt) { app.speaker.readAloud(listOf(Speech(r.say)), owner) }
        // Needs both the caller's flag and a colour on the round.
        if (swatch && r.swatch != null) {
            Box(Modifier.padding(bottom = 18.dp).size(128.dp, 48.dp).background(hexColor(r.swatch), CircleShape).border(4.dp, Color.White, CircleShape))
        }
        Choices(app, owner, r.items, r.answer, cols = 2, onComplete) { Text(it, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Forces full opacity: "#FF8800" becomes 0xFFFF8800. A non-hex string throws
 * NumberFormatException.
 */
private fun hexColor(h: String): Color = Color(0xFF000000 or h.removePrefix("#").toLong(16))
