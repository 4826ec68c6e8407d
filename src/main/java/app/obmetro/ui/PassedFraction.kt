/*
 * Computes the passed count over the topic's test count, as a float progress value.
 */
package app.obmetro.ui

import app.obmetro.domain.Unit
import app.obmetro.domain.testsOf

internal class PassedFraction(
    private val passed: Int,
    private val topic: Unit,
) : () -> Float {
    override fun invoke(): Float = passed.toFloat() / testsOf(topic)
}
