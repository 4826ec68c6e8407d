/*
 * Serializable record holding one summary string and its list of goal strings.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class UnitSummary(val summary: String, val goals: List<String>)
