/*
 * Integer-answer duel question with its options; hint and labels default to null.
 */
package app.obmetro.domain

data class DuelQuestion(
    val text: String,
    val answer: Int,
    val options: List<Int>,
    val kind: DuelKind,
    val hint: String? = null,
    val labels: Map<Int, String>? = null,
)
