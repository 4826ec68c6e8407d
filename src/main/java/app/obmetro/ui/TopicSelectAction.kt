/*
 * Binds a row index into a no-argument callback that calls onTopic.
 */
package app.obmetro.ui

internal class TopicSelectAction(
    private val onTopic: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onTopic(index)
}
