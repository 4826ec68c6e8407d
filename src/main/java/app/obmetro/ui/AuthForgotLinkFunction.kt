/*
 * Wraps AuthModel.forgotLink() as a () -> Unit; each invoke calls it once.
 */
package app.obmetro.ui

internal class AuthForgotLinkFunction(
    private val receiver: AuthModel,
) : Function0<Unit> {
    override operator fun invoke() = receiver.forgotLink()
}
