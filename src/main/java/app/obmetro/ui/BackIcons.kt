/*
 * Draws a rounded back arrow centered in a Box. The two composables differ only in tint: one uses
 * the package's `ink` value, the other uses white.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

@Composable
fun BackIconInk() = Box(contentAlignment = Alignment.Center) {
    // The AutoMirrored arrow flips horizontally in right-to-left layouts. "Geri" is the label that
    // screen readers announce.
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Geri",
        tint = ink,
    )
}

@Composable
fun BackIconWhite() = Box(contentAlignment = Alignment.Center) {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Geri",
        tint = Color.White,
    )
}
