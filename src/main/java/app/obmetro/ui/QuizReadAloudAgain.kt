/*
 * Makes the same call as the other read-aloud adapter: invoking it runs readAloud on the view
 * model.
 */
package app.obmetro.ui

internal class QuizReadAloudAgain(private val vm: QuizViewModel) : () -> Unit {
  override fun invoke() = vm.readAloud()
}
