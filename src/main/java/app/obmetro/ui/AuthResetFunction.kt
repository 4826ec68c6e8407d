/*
 * Wraps AuthModel.reset() as a () -> Unit; each invoke calls it once.
 */
package app.obmetro.ui

internal class AuthResetFunction(
    private val receiver: AuthModel,
) : Function0<Unit> {
    override operator fun invoke() = receiver.reset()
}
