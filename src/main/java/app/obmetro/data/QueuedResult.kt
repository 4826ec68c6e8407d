package app.obmetro.data

import kotlinx.serialization.Serializable

/** A quiz result waiting in the local queue. */
@Serializable
data class QueuedResult(
    val aid: String,
    val topic: String,
    val test: Int,
    val correct: Int,
    val total: Int,
    val seconds: Int
)
