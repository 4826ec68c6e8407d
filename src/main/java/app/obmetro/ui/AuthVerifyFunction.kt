/*
 * Wraps AuthModel.verify() as a () -> Unit; each invoke calls it once.
 */
package app.obmetro.ui

internal class AuthVerifyFunction(
    private val receiver: AuthModel,
) : Function0<Unit> {
    override operator fun invoke() = receiver.verify()
}
