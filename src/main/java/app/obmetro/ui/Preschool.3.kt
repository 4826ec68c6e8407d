package app.obmetro.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Prompt bar; tapping it reads the prompt again. */
@Composable
private fun PromptBar(
    text: String,
    onSay: () -> Unit,
) {
    Surface(
        onClick = onSay,
        modifier =
            Modifier
                .padding(bottom = 18.dp)
                .heightIn(min = 56.dp)
                .semantics {
                    contentDescription = "$text. Tekrar dinle"
                },
        shape = CircleShape,
        color = cardBg,
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no icon description because the Surface semantics already announce the
            // prompt.
            Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = trustBlue)
            Text(
                text,
                modifier = Modifier.padding(start = 10.dp),
                color = ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/** Reads the prompt once when a round screen opens. */
@Composable
private fun SayOnOpen(
    app: ObmetroApp,
    owner: Any,
    text: String,
) {
    // The Unit key runs this only once per entry into composition, so a later change to text is
    // not spoken.
    LaunchedEffect(Unit) {
        // If the screen leaves within 250 ms, the effect is cancelled and nothing is spoken.
        delay(250)
        app.speaker.say(text, owner)
    }
}

/** Scores a finished round, updates level and stars, then moves on. */
@Suppress("detekt:LongParameterList")
private fun finishRound(
    ad: Adaptive,
    scope: CoroutineScope,
    startedAt: MutableLongState,
    level: MutableIntState,
    stars: MutableIntState,
    app: ObmetroApp,
    owner: Any,
    round: MutableIntState,
    done: MutableState<Boolean>,
    mistakes: Int,
) {
    val ok = mistakes == 0
    // Time is measured on the monotonic clock from when this round started, so changes to the wall
    // clock cannot skew it.
    ad.report(ok, SystemClock.elapsedRealtime() - startedAt.longValue, if (ok) 12 else 4)
    level.intValue = ad.level
    if (ok) {
        stars.intValue += 1
    }
    // Short pause, then the next round or the end of the session.
    scope.launch {
        delay(600)
        // The round index is zero-based: with 5 rounds, finishing index 4 ends the session, and
        // the index stays at 4 rather than advancing.
        if (round.intValue + 1 >= ROUNDS_PER_SESSION) {
            done.value = true
            app.speaker.say("${stars.intValue}", owner)
        } else {
            round.intValue += 1
            // The timer restarts after the 600 ms pause, so the next round's time excludes it.
            startedAt.longValue = SystemClock.elapsedRealtime()
        }
    }
}
