package app.obmetro.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Empty draw block for LinearProgressIndicator. */
private val LinearProgressIndicatorDraw: DrawScope.() -> Unit = {}
