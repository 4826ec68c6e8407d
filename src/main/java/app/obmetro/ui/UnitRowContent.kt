/*
 * Draws one row of a unit list from a class whose invoke composable lays out a badge, a text
 * column and a trailing arrow. isReady chooses between two layouts throughout. Ready rows show the
 * unit's position, progress read from the shared progressState, an optional recommendation pill
 * and an arrow. Locked rows show a lock, a dimmed title and a fixed label. Progress is looked up
 * with a key built from gradeId, subjectId and the unit's id, so one JsonObject state can serve
 * every row.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.data.unitProgress
import app.obmetro.domain.Unit
import app.obmetro.domain.unitKey
import kotlinx.serialization.json.JsonObject

/**
 * Holds the row's inputs as read-only properties; calling an instance like a function emits the
 * row into the current composition.
 */
internal class UnitRowContent(
    val isReady: Boolean,
    val look: Look,
    val index: Int,
    val unit: Unit,
    val gradeId: String,
    val subjectId: String,
    val progressState: State<JsonObject>,
    val recommended: String?,
) {
    /**
     * The operator lets callers write content() inside a composable; invoke must be called from a
     * composable context.
     */
    @Composable
    operator fun invoke() {
        // heightIn sets only a 76dp minimum, so a wrapping title makes the row taller instead of
        // clipping it; padding comes after heightIn, so the 14dp inset counts inside that minimum.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Numbered badge in the unit's colors, or a lock when the unit is not ready.
            Box(
                Modifier.size(44.dp)
                    .background(
                        if (isReady) look.brush
                        else Brush.linearGradient(listOf(ink.copy(alpha = 0.12f), ink.copy(alpha = 0.12f))),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // When locked, the badge background is a gradient of two equal colors so both
                // branches pass a Brush. Here index is zero-based, so index 0 shows "1".
                if (isReady) {
                    Text(
                        "${index + 1}",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                } else {
                    // The null content description marks the lock as decorative for accessibility
                    // services.
                    Icon(Icons.Rounded.Lock, null, Modifier.size(20.dp), tint = ink.copy(alpha = 0.45f))
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the column all the width left after the 44dp badge, the 12dp spacer
            // and the arrow, which keeps the arrow at the end edge.
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                // Locked titles use the same 0.45 alpha as the lock icon, so both fade together.
                Text(
                    unit.title,
                    color = if (isReady) ink else ink.copy(alpha = 0.45f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(3.dp))
                if (isReady) {
                    // Reading progressState.value here makes the row recompose when progress
                    // changes. Locked rows never read it, so they do not recompose on progress
                    // updates.
                    val progress = progressState.value.unitProgress(unitKey(gradeId, subjectId, unit.id), unit)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StarRow(progress.stars, size = 18.dp)
                        Spacer(Modifier.width(8.dp))
                        // With passed 3 and total 5 this reads "3/5 test".
                        Text(
                            "${progress.passed}/${progress.total} test",
                            color = ink.copy(alpha = 0.62f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Only the unit whose id equals recommended gets the pill, and only on
                        // ready rows, since this sits inside the isReady branch.
                        if (unit.id == recommended) {
                            Spacer(Modifier.width(8.dp))
                            // RoundedCornerShape(50) is a percentage, so the pill gets fully
                            // rounded ends whatever its height.
                            Text(
                                "Önerilen",
                                Modifier.background(energyOrange, RoundedCornerShape(50))
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                Color.White,
                                fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                } else {
                    // This fixed label takes the place of the stars and counts on locked rows.
                    Text(
                        "Yakında",
                        color = ink.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Only ready rows get the arrow; on locked rows the weighted column takes up that
            // space instead.
            if (isReady) {
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    null,
                    Modifier,
                    tint = ink.copy(alpha = 0.35f),
                )
            }
        }
    }
}
