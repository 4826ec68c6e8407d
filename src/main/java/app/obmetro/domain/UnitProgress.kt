/*
 * Holds progress counts and derives a completion flag from them.
 */
package app.obmetro.domain

data class UnitProgress(val passed: Int, val total: Int, val stars: Int, val played: Int) {
    /**
     * Uses exact equality, so 0 passed of 0 total counts as done.
     */
    val done: Boolean get() = passed == total
}
