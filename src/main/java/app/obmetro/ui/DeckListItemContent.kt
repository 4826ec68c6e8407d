/*
 * Renders one deck's list row in Compose: a tinted square badge holding the deck's emoji, the
 * title and blurb beside it with a trailing arrow, then a full-width progress bar and a caption
 * that counts mastered cards against the deck's card count. All data comes in through the
 * parameters. The only remembered value is the progress, keyed on mastered and cards.
 */
package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obmetro.domain.Deck
import app.obmetro.domain.DeckCard

// Bir destenin liste satırı: emoji rozeti + başlık/tanım + ilerleme çubuğu
// (öğrenildi/toplam).
@Composable
fun DeckListItemContent(mastered: Int, cards: List<DeckCard>, deck: Deck) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 56dp square with 16dp rounded corners, filled with the accent colour at 12%
            // alpha so the emoji on top stays legible.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(trustBlue.copy(alpha = 0.12f), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(deck.emoji, fontSize = 30.sp)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the badge, spacer and
            // arrow, so long titles narrow this column instead of pushing the arrow off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    deck.title,
                    color = ink,
                    fontWeight = FontWeight.Black,
                    fontSize = 19.sp,
                )
                Text(
                    deck.blurb,
                    color = ink.copy(alpha = 0.62f),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
            }
            // A null contentDescription marks the arrow as decorative, so accessibility services
            // skip it.
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                tint = ink.copy(alpha = 0.35f),
            )
        }
        Spacer(Modifier.height(12.dp))
        // remember caches the progress value and rebuilds it only when mastered or cards changes
        // by equality, not on every recomposition.
        LinearProgressIndicator(
            progress = remember(mastered, cards) { MasteryFraction(mastered, cards) },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp),
            color = trustBlue,
            trackColor = ink.copy(alpha = 0.10f),
            strokeCap = StrokeCap.Round,
            // Bitiş noktası göstergesi çizilmez
            drawStopIndicator = {},
        )
        // The caption uses the raw counts, so mastered 3 with 10 cards shows "3/10 kart
        // öğrenildi".
        Text(
            "$mastered/${cards.size} kart öğrenildi",
            color = ink.copy(alpha = 0.55f),
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
