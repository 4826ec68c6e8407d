package app.obmetro.ui.ink

/**
 * One pen sample: [x] and [y] normalized to the canvas size (0..1 on both
 * axes), [p] the pressure.
 */
data class InkPoint(val x: Float, val y: Float, val p: Float)
