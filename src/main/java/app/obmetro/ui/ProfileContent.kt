/*
 * Holds the profile screen's fixed pieces of UI as composable lambdas in one object, so a caller
 * can hand them straight to composable slots instead of calling functions with arguments. Three
 * rows (sign out, parent panel, rewards) share one layout: 14dp padding, a 46dp badge, a 12dp gap,
 * a text area weighted to fill the leftover width, and a faded trailing arrow. The remaining
 * lambdas hold only the texts of a sign-out confirmation: its title, body and two button labels.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ProfileContent {
    internal val signOutRow: @Composable () -> Unit = @Composable {
        // Inside a Row, weight(1f) makes the label take all width left after the badge, spacer and
        // arrow, which pushes the arrow to the end edge; without it the arrow would sit right
        // after the text.
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                BrandLook.copy(icon = Icons.AutoMirrored.Rounded.Logout),
                size = 46.dp
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "Çıkış yap",
                Modifier.weight(1f),
                color = ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black
            )
            // A null content description treats the arrow as decorative, so accessibility services
            // skip it; alpha 0.35 keeps it lighter than the 0.65 used for subtitles in the other
            // rows.
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = ink.copy(alpha = 0.35f))
        }
    }
    internal val parentPanelRow: @Composable () -> Unit = @Composable {
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                BrandLook.copy(icon = Icons.Rounded.Settings),
                size = 46.dp
            )
            Spacer(Modifier.width(12.dp))
            // Here the Column carries the weight instead of a single Text, so the title and
            // subtitle stack vertically and share the leftover width.
            Column(Modifier.weight(1f)) {
                Text(
                    "Ebeveyn paneli",
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    "Rapor, süre sınırı ve hesap ayarları",
                    color = ink.copy(alpha = 0.65f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = ink.copy(alpha = 0.35f))
        }
    }
    internal val signOutTitle: @Composable () -> Unit = @Composable {
        Text("Çıkış yapılsın mı?")
    }
    internal val rewardsRow: @Composable () -> Unit = @Composable {
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Unlike the other two rows, this badge starts from the look returned by
            // lookOf("matematik") and only swaps its icon for the trophy, keeping that look's
            // other properties.
            IconBadge(
                lookOf("matematik").copy(icon = Icons.Rounded.EmojiEvents),
                size = 46.dp
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Ödüllerim",
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    "Çıkartma defteri, avatar, çerçeve ve unvanlar",
                    color = ink.copy(alpha = 0.65f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = ink.copy(alpha = 0.35f))
        }
    }
    internal val signOutText: @Composable () -> Unit = @Composable {
        Text("İlerleme bu cihazda kalır ve aynı hesapla girince devam eder.")
    }
    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so this label can
     * be passed directly as a button's content; the title and body lambdas above have no receiver
     * and fit plain slots.
     */
    internal val signOutButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {
        Text("Çıkış yap")
    }
    /**
     * Same RowScope-receiver shape as the sign-out label, for the cancel choice offered alongside
     * it in the confirmation.
     */
    internal val cancelButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {
        Text("Vazgeç")
    }
}
