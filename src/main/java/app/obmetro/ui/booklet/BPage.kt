package app.obmetro.ui.booklet

/** A4 portrait in points. */
object BPage {
    const val W = 595f            // A4 points
    const val H = 842f
    const val M = 36f
    /**
     * Not derived: (595 - 72 - 18) / 2 = 252.5, so update it whenever W, M or GAP changes.
     */
    const val COL_W = 252.5f      // (W - 2*M - GAP) / 2
    const val GAP = 18f
    const val QGAP = 10f          // vertical gap between questions
    const val Q = 9.5f
    const val C = 9f
    const val SHOW = 11f
    const val FOOT = 22f          // footer reserve
    const val HEAD1 = 74f         // first-page header height
    const val HEADN = 26f         // continuation-page header height
    const val LEAD = 1.32f        // line-height multiplier
}
