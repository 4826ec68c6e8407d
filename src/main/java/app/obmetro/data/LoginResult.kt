/*
 * Login outcome as a sealed type, so a when over Failed and Ok needs no else branch.
 */
package app.obmetro.data

sealed interface LoginResult {
    /**
     * unverified stays false unless the caller sets it.
     */
    data class Failed(val message: String, val unverified: Boolean = false) : LoginResult

    data class Ok(val account: Account) : LoginResult
}
