/*
 * Adapts choose to a one-string function, passing each choice straight to the view model.
 */
package app.obmetro.ui

internal class QuizChoose(private val vm: QuizViewModel) : (String) -> Unit {
  override fun invoke(choice: String) = vm.choose(choice)
}
