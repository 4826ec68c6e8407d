package app.obmetro.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

// Draws nothing, so the progress bar shows no stop indicator.
internal object NoStopIndicator : (DrawScope) -> Unit {
    /**
     * Must stay empty; anything drawn here appears as the stop indicator.
     */
    override fun invoke(p1: DrawScope) {
    }
}
