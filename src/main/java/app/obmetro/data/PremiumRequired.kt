/*
 * Declares a plain Exception subclass with no message, which callers can tell apart only by its
 * type.
 */
package app.obmetro.data

class PremiumRequired : Exception()
