package app.obmetro.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Aşama görseli: ikon ve arka plan degradesi. */
data class Look(val icon: ImageVector, val from: Color, val to: Color) {
    /**
     * A getter, so a new gradient is built on every read.
     */
    val brush: Brush
        get() = Brush.linearGradient(listOf(from, to))
}
