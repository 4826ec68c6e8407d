/*
 * Immutable value pairing en and tr strings; emoji defaults to null when omitted.
 */
package app.obmetro.domain

data class Word(val en: String, val tr: String, val emoji: String? = null)
