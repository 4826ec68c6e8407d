/*
 * Shows the bold white word "Çöz" centered in a Box that is padded on the left and right.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun HomeworkLabel() {
    // Padding on both sides widens the Box by 36dp in total (18dp each side) and adds no height.
    Box(Modifier.padding(horizontal = 18.dp), contentAlignment = Alignment.Center) {
        Text("Çöz", color = Color.White, fontWeight = FontWeight.ExtraBold)
    }
}
