package app.obmetro.domain

/** Yerleştirme durumu: alt (lo) ve üst (hi) sınır. */
data class PlacementState(
    val lo: Int,
    val hi: Int,
)
