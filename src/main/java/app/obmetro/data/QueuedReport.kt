package app.obmetro.data

import kotlinx.serialization.Serializable

/** A report waiting in the local queue: the question id and the serialized body. */
@Serializable
data class QueuedReport(val id: String, val body: String)
