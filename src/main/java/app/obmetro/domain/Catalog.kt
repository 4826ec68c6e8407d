/*
 * Wraps the grade list in one root value that kotlinx.serialization can encode and decode.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class Catalog(val grades: List<Grade>)
