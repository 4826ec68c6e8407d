package app.obmetro.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.max

import app.obmetro.ObmetroApp
import app.obmetro.domain.animalRound
import app.obmetro.domain.colorRound
import app.obmetro.domain.optionCount

/** Adaptive preschool games of 5 rounds each.
 *  sayi = counting, hayvan = animals, renk = colours, hafiza = memory, anything else = shapes. */
@Composable
private fun Rounds(
    app: ObmetroApp, game: String, key: Int, onExit: () -> Unit, onAgain: () -> Unit,
) {
    // Changing key drops every remembered value below, so a new key starts a fresh run with a new
    // owner, new Adaptive and round 0.
    key(key) {
        val owner = remember { Any() }
        // Audio is tied to owner, so leaving the screen or restarting through key releases this
        // run's audio.
        DisposableEffect(owner) { onDispose { app.repo.releaseAudio(owner) } }
        val ad = remember { Adaptive(app, "preschool-puzzles", 12000) }
        val scope = rememberCoroutineScope()
        var level by remember { mutableIntStateOf(ad.level) }
        var round by remember { mutableIntStateOf(0) }
        var stars by remember { mutableIntStateOf(0) }
        var done by remember { mutableStateOf(false) }
        var startedAt by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }

        // After the fifth completion the result replaces the board, so round never reaches 5 while
        // dots are drawn.
        if (done) {
            // The headline shows at least 1 star even when none were given; the stat row shows the
            // real count.
            RunResult(
                Look(Icons.Rounded.EmojiEvents, Color(0xFFFFCA28), Color(0xFFF57C00), null),
                "Harikasın!", "${max(1, stars)} yıldız topladın",
                listOf("Yıldız" to "$stars/5"),
                onAgain = onAgain, onExit = onExit,
            )
            return@key
        }
        // Every completion is recorded as a success with the elapsed milliseconds of this round
        // only, because startedAt is reset after each call.
        val onComplete: (Int) -> Unit = { given ->
            level = ad.record(true, SystemClock.elapsedRealtime() - startedAt).level
            stars += given; round += 1
            if (round >= 5) done = true
            startedAt = SystemClock.elapsedRealtime()
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Round progress dots.
            Row(
                Modifier.padding(bottom = 14.dp)
                    .semantics { contentDescription = "Tur ${round + 1}/5" },
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) {
                for (i in 0 until 5) {
                    val c = when { i < round -> EnergyOrange; i == round -> TrustBlue; else -> Ink.copy(alpha = .15f) }
                    Box(Modifier.size(14.dp).background(c, CircleShape))
                }
            }
            // Keying on round makes the option count and the generated round content be created
            // once per round and rebuilt when round advances.
            key(round) {
                val n = remember { optionCount(level) }
                val preschool = app.games.preschool
                when (game) {
                    "sayi" -> CountRoundView(app, owner, n, level, onComplete)
                    "hayvan" -> ChoiceRoundView(app, owner, remember { animalRound(gameRng, preschool, n) }, onComplete, swatch = false)
                    "renk" -> ChoiceRoundView(app, owner, remember { colorRound(gameRng, preschool, n) }, onComplete, swatch = true)
                    "hafiza" -> MemoryRoundView(app, owner, n, onComplete)
                    else -> ShapeRoundView(app, owner, n, onComplete)
                }
            }
        }
    }
}
