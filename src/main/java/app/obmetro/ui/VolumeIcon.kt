/*
 * Draws a white 44dp speaker icon centered in a Box, with no accessibility label.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun VolumeIcon() {
    Box(contentAlignment = Alignment.Center) {
        // The AutoMirrored speaker faces the other way in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Rounded.VolumeUp,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = Color.White,
        )
    }
}
