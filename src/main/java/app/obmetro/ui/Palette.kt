package app.obmetro.ui

import androidx.compose.ui.graphics.Color

/**
 * A set of UI colours: backgrounds, ink, the accent and the tints for right and wrong answers.
 */
data class Palette(
    val bg: Color,
    val card: Color,
    val ink: Color,
    val sky: Color,
    val cream: Color,
    val goodBg: Color,
    val badBg: Color,
    val accent: Color,
)
