/*
 * Declares six fixed step values, Welcome through Reset, ordered by declaration.
 */
package app.obmetro.ui

enum class Step { Welcome, Login, Signup, Verify, Forgot, Reset }
