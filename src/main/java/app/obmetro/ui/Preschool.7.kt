package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import app.obmetro.domain.Speech
import app.obmetro.domain.memoryDeck
import app.obmetro.domain.memoryPairs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tap the two matching cards. A correct match stays face up (and glows); a miss flips
 *  back after a beat. Clear every pair to finish the round. */
@Composable
private fun MemoryRoundView(
    app: ObmetroApp,
    owner: Any?,
    n: Int,
    onComplete: (correct: Int) -> Unit,
) {
    val pairs = remember { memoryPairs(n) }
    // remember keeps the deck order fixed across recompositions, so cards do not reshuffle
    // mid-round.
    val deck = remember { memoryDeck(gameRng, app.games.preschool, pairs) }
    val scope = rememberCoroutineScope()

    var opened by remember { mutableStateOf(listOf<Int>()) } // 0, 1 or 2 cards face up (unresolved)
    var matched by remember { mutableStateOf(listOf<String>()) }
    var misses by remember { mutableIntStateOf(0) }

    val prompt = "Ayn\u0131 resimleri bul!" // two identical cards
    SayOnOpen(app, owner, prompt)

    // Taps are ignored on a card already face up, on a found pair, or while two cards are showing,
    // so nothing new opens during the 900 ms after a miss.
    val pick: (Int) -> Unit = pick@{ i ->
        if (i in opened || deck[i] in matched || opened.size >= 2) return@pick

        val turn = opened + i
        if (turn.size == 1) {
            opened = turn
            return@pick
        }

        val a = turn[0]
        val b = turn[1]
        // Cards match by equal emoji text, so found pairs are kept as emoji, not as card indices.
        if (deck[a] == deck[b]) {
            matched = matched + deck[a]
            opened = emptyList()
            // Score is pairs minus misses, never below zero: 4 pairs with 1 miss gives 3, with 5
            // misses gives 0. This fires only once, because found cards reject further taps.
            if (matched.size == pairs) onComplete((pairs - misses).coerceAtLeast(0))
        } else {
            opened = turn
            misses++
            scope.launch {
                // Both cards stay open until this delay ends, and the two-card guard holds off
                // other taps until then.
                delay(900)
                opened = emptyList()
            }
        }
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PromptBar(prompt) { app.speaker.readAloud(listOf(Speech(prompt)), owner) }
        // For example, 6 cards make 2 rows of 3 and 8 cards make 2 rows of 4.
        val cols = if (deck.size <= 6) 3 else 4 // up to 6 cards → 3 per row, otherwise 4 per row
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            deck.indices.toList().chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { i ->
                        val emoji = deck[i]
                        val done = emoji in matched // this pair is found — stays face up
                        val up = i in opened || done
                        val shape = RoundedCornerShape(22.dp)
                        Surface(
                            onClick = { pick(i) },
                            modifier = Modifier.weight(1f).aspectRatio(1f)
                                .semantics { contentDescription = if (up) emoji else "Kapal\u0131 kart ${i + 1}" },
                            shape = shape,
                            color = when {
                                // done is checked before up, so a found pair keeps its own colour.
                                done -> GoodBg
                                up -> CardBg
                                else -> TrustBlue
                            },
                            shadowElevation = 2.dp,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                if (up) {
                                    Text(emoji, fontSize = 40.sp)
                                } else {
                                    Text(
                                        "?", fontSize = 28.sp, fontWeight = FontWeight.Black,
                                        color = Color.White.copy(alpha = 0.8f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
