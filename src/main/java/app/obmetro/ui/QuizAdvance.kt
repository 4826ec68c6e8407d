/*
 * Adapts the quiz view model's advance call to a plain no-argument function object.
 */
package app.obmetro.ui

internal class QuizAdvance(private val vm: QuizViewModel) : () -> Unit {
  override fun invoke() = vm.advance()
}
