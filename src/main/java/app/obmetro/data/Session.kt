/*
 * Session snapshot: onboarding flag, optional signed-in account, and a theme that defaults to
 * system.
 */
package app.obmetro.data

data class Session(val onboarded: Boolean, val account: Account?, val theme: String = "system")
