/*
 * Function object that asks the quiz view model to read aloud.
 */
package app.obmetro.ui

internal class QuizReadAloud(private val vm: QuizViewModel) : () -> Unit {
  override fun invoke() = vm.readAloud()
}
