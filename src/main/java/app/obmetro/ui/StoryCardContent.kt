/*
 * Renders one story row: an emoji tile, the title, a value and approximate-minutes line, an
 * endings-found counter for stories with more than one ending, and a check badge when the story's
 * id is in done. Everything shown comes from the Story and the two string lists passed in; nothing
 * is stored or changed. The row fills the width and is at least 96 dp tall.
 */
package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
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

import app.obmetro.domain.Story

@Composable
internal fun StoryCardContent(done: List<String>, story: Story, found: List<String>) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 96.dp).padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(64.dp).background(SunnyYellow.copy(.25f), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center
        ) { Text(story.emoji, fontSize = 34.sp) }
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives the text column all width left after the tile and spacer, which pushes
        // the optional badge to the row's end.
        Column(Modifier.weight(1f)) {
            Text(story.title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black, lineHeight = 23.sp)
            Text(
                "Değer: ${story.value} · ~${story.minutes} dk",
                color = ink.copy(.62f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold
            )
            // Stories with one ending get no counter. With id "a", endings 3 and found ["a:1",
            // "a:2", "ab:1"], the count is 2 and the pill reads "2/3", because the prefix includes
            // the colon and so excludes "ab:1".
            if (story.endings > 1) {
                // Endings found for this story are stored as "<storyId>:<ending>"
                val count = found.count { it.startsWith("${story.id}:") }
                Text(
                    "$count/${story.endings} son bulundu",
                    Modifier.padding(top = 4.dp)
                        .background(pastelSky, RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    color = TrustBlue,
                    fontSize = 12.sp, fontWeight = FontWeight.ExtraBold
                )
            }
        }
        // Shown only when done holds exactly this story's id; otherwise nothing takes that space.
        if (story.id in done) Box(
            Modifier.size(32.dp).background(Good, CircleShape)
                .semantics { },
            contentAlignment = Alignment.Center
        ) {
            // The icon has a null content description, so it carries no spoken label of its own.
            Icon(Icons.Rounded.Check, null, Modifier.size(20.dp), tint = Color.White)
        }
    }
}
