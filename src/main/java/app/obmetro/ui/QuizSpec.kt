/*
 * Describes one quiz: build supplies its questions, onRight and onFinish return updated progress
 * JSON (unchanged by default), and the optional afterFinish suspends with the final state and an
 * Int to produce a String.
 */
package app.obmetro.ui

import app.obmetro.domain.Question

import kotlinx.serialization.json.JsonObject

class QuizSpec(
    val build: () -> List<Question>,
    val how: String? = null,
    val statKey: String? = null,
    val silent: Boolean = false,
    val onRight: (JsonObject, Question) -> JsonObject = { p, _ -> p },
    val onFinish: (JsonObject, QuizState) -> JsonObject = { p, _ -> p },
    val afterFinish: (suspend (QuizState, Int) -> String)? = null,
    val reportPath: String? = null,
    val reportTest: Int? = null,
    val listen: Boolean = false,
)
