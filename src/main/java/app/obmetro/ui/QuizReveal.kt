/*
 * Function object that triggers reveal on the quiz view model each time it is invoked.
 */
package app.obmetro.ui

internal class QuizReveal(private val vm: QuizViewModel) : () -> Unit {
  override fun invoke() = vm.reveal()
}
