/*
 * Serializable result of correct out of total, with seconds defaulting to zero when absent.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class HwDone(val correct: Int, val total: Int, val seconds: Int = 0)
