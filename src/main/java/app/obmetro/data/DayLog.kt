/*
 * Holds three Long values, t, c and p, each of which starts at zero unless it is given.
 */
package app.obmetro.data

data class DayLog(
    val t: Long = 0,
    val c: Long = 0,
    val p: Long = 0,
)
