/*
 * Groups a round's prompt, say text, items and answer; swatch may be omitted and then stays null.
 */
package app.obmetro.domain

data class ChoiceRound(val prompt: String, val say: String, val items: List<String>, val answer: String, val swatch: String? = null)
