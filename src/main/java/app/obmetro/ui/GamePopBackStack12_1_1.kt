/*
 * Callable object that pops the top entry off the captured navigation stack.
 */
package app.obmetro.ui

import androidx.navigation.NavHostController

private class GamePopBackStack12_1_1(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
