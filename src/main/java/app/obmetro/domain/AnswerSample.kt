/*
 * Holds one immutable pair of a Boolean flag and a Long value.
 */
package app.obmetro.domain

data class AnswerSample(val ok: Boolean, val ms: Long)
