/*
 * Enumerates the four duel question categories that DuelQuestion.kind carries.
 */
package app.obmetro.domain

enum class DuelKind { Arithmetic, Table, Logic, Compare }
