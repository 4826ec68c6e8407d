package app.obmetro.domain

/** A shape round: the picked shapes and the pieces. */
data class ShapeRound(val picked: List<PreShape>, val pieces: List<PreShape>)
