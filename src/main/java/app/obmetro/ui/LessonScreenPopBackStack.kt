/*
 * Callable object that pops the top entry off the given NavController's back stack.
 */
package app.obmetro.ui

import androidx.navigation.NavController

private class LessonScreenPopBackStack(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
