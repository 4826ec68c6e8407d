package app.obmetro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.domain.stars

// Result screen shown after a test: stars, a message, the score and the follow-up buttons.
@Composable
private fun Result(
    s: QuizState,
    t: UiStrings,
    onAgain: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onBack: () -> Unit,
    homeworkNote: String? = null,
) {
    // The star count alone picks the icon, gradient and headline below, so any change in its scale
    // must be matched in both checks.
    val star = stars(s.correct, s.questions.size)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AnimatedVisibility(true, enter = scaleIn() + fadeIn()) {
            // Icon and gradient depend on the number of stars earned
            val look = when (star) {
                // Only exactly 3 gets the trophy and only exactly 0 gets the dumbbell; every other
                // count falls to the celebration look.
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
        // Exactly 3 shows the top message, any positive count below that shows the middle one, and
        // zero or less shows the encouragement.
        Text(
            if (star == 3) t.great else if (star > 0) t.well else t.goodTry,
            color = Ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // Argument order is total questions first, then correct answers.
        Text(t.result(s.questions.size, s.correct), color = Ink.copy(0.65f), fontSize = 16.sp)
        // The highlighted box and its spacing are added only when a note is passed.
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
        // A null callback hides that button and its trailing spacer. The back button always stays
        // last and is always shown.
        if (onNext != null) { BigButton(t.nextTest, onNext, color = Good); Spacer(Modifier.height(10.dp)) }
        if (onAgain != null) { BigButton(t.again, onAgain); Spacer(Modifier.height(10.dp)) }
        BigButton(t.backToTests, onBack, color = TrustBlue)
    }
}
