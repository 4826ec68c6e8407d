package app.obmetro.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import app.obmetro.data.getXp
import app.obmetro.domain.FrameReward
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// This excerpt holds the helpers of the rewards file that read the progress state,
// save progress changes, compute the level fraction and draw a child's avatar badge.
// Used here, declared in other parts:
//   private fun brush(frame: FrameReward): Brush

// Applies the change to the stored progress in the background.
private fun save(scope: CoroutineScope, app: ObmetroApp, fn: (JsonObject) -> JsonObject): Job =
    scope.launch { app.progress.update(fn) }

// Share of the way from the current level's XP to the next one, kept within 0..1.
private fun levelFraction(from: Long, to: Long, progress: State<JsonObject>): Float =
    ((getXp(progress.value) - from).toFloat() / (to - from)).coerceIn(0f, 1f)

@Composable
private fun AvatarBadge(frame: FrameReward?, open: Boolean, lv: Int, avatar: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 5dp padding applies inside the border for both states, so the avatar never shifts
        // when a frame is set or removed. 44 − 2×5 leaves 34dp, about 2dp of space around the 30dp
        // pet image.
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .then(
                        if (frame != null) {
                            // The frame's own brush paints a thick 5dp ring, whether or not it is
                            // unlocked.
                            Modifier.border(5.dp, brush(frame), CircleShape)
                        } else {
                            // With no frame, a faint 1dp ring at 25% ink alpha still outlines the
                            // circle.
                            Modifier.border(1.dp, ink.copy(alpha = .25f), CircleShape)
                        },
                    )
                    .padding(5.dp),
            contentAlignment = Alignment.Center,
        ) { PetImage(avatar, 30.dp) }
        // A missing frame reads "Çerçevesiz" whatever open is. lv appears only in the locked
        // label.
        Text(
            if (frame == null) {
                "Çerçevesiz"
            } else if (open) {
                frame.name
            } else {
                "Kilitli · Seviye $lv"
            },
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}
