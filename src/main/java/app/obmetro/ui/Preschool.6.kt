package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import app.obmetro.domain.Speech
import app.obmetro.domain.countRound

@Composable
private fun CountRoundView(app: ObmetroApp, owner: Any, n: Int, level: Int, onComplete: (Int) -> Unit) {
    val data = app.games.preschool
    // Remembered without keys, so the round stays the same across recompositions even if n or
    // level change.
    val g = remember { countRound(gameRng, data, n, level) }
    var counted by remember { mutableIntStateOf(0) }
    SayOnOpen(app, owner, "Kaç tane var? Dokunarak say!")
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PromptBar("Kaç tane var?") {
            app.speaker.readAloud(listOf(Speech("Kaç tane var? Dokunarak say!")), owner)
        }
        FlowRow(
            modifier = Modifier
                .padding(bottom = 18.dp)
                .fillMaxWidth()
                .background(cardBg, RoundedCornerShape(28.dp))
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (i in 0 until g.count) {
                // Tapping object i marks every object up to it as counted, and maxOf keeps the
                // count from shrinking when an earlier one is tapped again. The spoken word is
                // numberWords[i + 1], so that list must reach index g.count.
                Surface(
                    onClick = { counted = maxOf(counted, i + 1); app.speaker.say(data.numberWords[i + 1], owner) },
                    modifier = Modifier.semantics { contentDescription = "${i + 1}. nesne" },
                    color = Color.Transparent,
                ) {
                    // Counted objects grow slightly — a visual record of how far they have counted.
                    Text(
                        g.thing,
                        fontSize = if (i < counted) 46.sp else 40.sp,
                        modifier = Modifier.padding(4.dp),
                    )
                }
            }
        }
        // The correct answer is the object count as text, and a choice can be made without tapping
        // any object first. When n is above 3, choices use two columns.
        Choices(
            app, owner, g.items, g.count.toString(),
            cols = if (n > 3) 2 else 3, onComplete = onComplete,
        ) { BigText(it) }
    }
}
