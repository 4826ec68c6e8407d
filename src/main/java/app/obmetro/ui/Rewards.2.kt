package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.domain.FrameReward

// A reward row: a badge (frame ring, emoji or premium icon), then the reward's kind and name.
@Composable
private fun RewardLine(emoji: String?, frame: FrameReward?, kind: String, name: String, tint: Color) {
    // Merging descendants makes the row one accessibility node, so kind and name are read
    // together; the premium icon has no description of its own.
    Row(
        Modifier.fillMaxWidth().background(tint, RoundedCornerShape(16.dp)).padding(12.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 44dp slot keeps the text column at the same offset whichever badge is drawn
        // (40dp ring, 32dp emoji or icon).
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // A frame wins over an emoji; with neither, the premium icon is shown.
            if (frame != null) {
                Box(Modifier.size(40.dp).border(5.dp, brush(frame), CircleShape))
            } else if (emoji != null) Emoji(emoji, 32.dp) else Icon(Icons.Rounded.WorkspacePremium, null, Modifier.size(32.dp), EnergyOrange)
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top) {
            // Kind is a dimmed label above the bolder name.
            Text(kind, color = Ink.copy(0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(name, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
