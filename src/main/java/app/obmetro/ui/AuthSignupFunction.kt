/*
 * Wraps AuthModel.signup() as a () -> Unit; each invoke calls it once.
 */
package app.obmetro.ui

internal class AuthSignupFunction(
    private val receiver: AuthModel,
) : Function0<Unit> {
    override operator fun invoke() = receiver.signup()
}
