package app.obmetro.data

/** A per-lesson suggestion: [key] is a quiz key, [weak] marks measured-weak (below 80 %)
 *  versus not-yet-tried, and [pct] is the learner's own score on a weak one, so the label
 *  says *why*. */
data class Suggestion(val key: String, val weak: Boolean, val pct: Int = 0)
