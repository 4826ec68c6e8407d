package app.obmetro.ui.booklet

/** A rectangle in page coordinates. */
data class BRect(val x: Float, val y: Float, val w: Float, val h: Float) {
    /**
     * Inclusive on all edges, so a shared border point hits both rects.
     */
    fun contains(px: Float, py: Float) = px in x..(x + w) && py in y..(y + h)
}
