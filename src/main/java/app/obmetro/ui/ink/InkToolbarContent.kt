/*
 * Supplies fixed composable lambdas for the drawing surface toolbar: one empty slot and four
 * icons, each with a Turkish content description that screen readers announce.
 */
package app.obmetro.ui.ink

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Çizim yüzeyi araç çubuğunun sabit içerikleri.
internal object InkToolbarContent {
    /**
     * Renders nothing, so a toolbar slot can be filled without showing any content.
     */
    val emptyContent: @Composable () -> Unit = {}

    val undoIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Undo, "Geri al")
    }

    val redoIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Redo, "\u0130leri al")
    }

    val clearAllIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.DeleteSweep, "Hepsini temizle")
    }

    val fingerDrawIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.TouchApp, "Parmakla \u00e7iz")
    }
}
