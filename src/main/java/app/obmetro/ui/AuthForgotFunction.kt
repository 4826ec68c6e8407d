/*
 * Wraps AuthModel.forgot() as a () -> Unit; each invoke calls it once.
 */
package app.obmetro.ui

internal class AuthForgotFunction(
    private val receiver: AuthModel,
) : Function0<Unit> {
    override operator fun invoke() = receiver.forgot()
}
