package app.obmetro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obmetro.ObmetroApp
import app.obmetro.domain.ShapeRound
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun ShapeRoundView(app: ObmetroApp, owner: Any, n: Int, onComplete: (Int) -> Unit) {
    // Kept across recompositions and drawn again only when n changes.
    val r = remember(n) { ShapeRound.random(n) }
    val scope = rememberCoroutineScope()
    var placed by remember { mutableStateOf(listOf<String>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    var mistakes by remember { mutableIntStateOf(0) }
    var wrong by remember { mutableStateOf<String?>(null) }

    // Drops a piece onto a slot: a match stays and is named aloud, a miss is counted and flagged briefly.
    val place: (String, String) -> Unit = { piece, slot ->
        if (piece !in placed) {
            if (piece == slot) {
                // Assigns a new list rather than mutating, so Compose sees the change.
                placed = placed + piece
                selected = null
                app.speaker.say(r.picked.first { it.id == piece }.name, owner)
                // Fires once, on the placement that fills the last slot; the check above stops a
                // piece being counted twice.
                if (placed.size == r.picked.size) onComplete(mistakes)
            } else {
                mistakes++
                wrong = piece
                // Clears the flag only if it still names this piece, so an older timer never cuts
                // short the flag of a newer miss.
                scope.launch { delay(450); if (wrong == piece) wrong = null }
            }
        }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Pieces still to place; tapping one picks it up.
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            for (s in r.picked) {
                if (s.id in placed) continue
                // Tapping the held piece again drops the selection.
                Box(Modifier.clickable { selected = if (selected == s.id) null else s.id }) {
                    ShapeIcon(s.id, s.hex, outline = false, size = if (selected == s.id) 84.dp else 72.dp)
                }
            }
        }
        // Slots; tapping one places the picked-up piece there.
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            for (s in r.picked) {
                Box(Modifier.clickable { selected?.let { place(it, s.id) } }) {
                    // Slots show as outlines until their piece is placed.
                    ShapeIcon(s.id, s.hex, outline = s.id !in placed, size = 84.dp)
                }
            }
        }
    }
}
