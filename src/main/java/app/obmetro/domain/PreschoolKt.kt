package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every list.
 */
@Serializable
data class Preschool(
    val colors: List<PreColor>,
    val shapes: List<PreShape>,
    val animals: List<PreAnimal>,
    val countThings: List<String>,
    val numberWords: List<String>,
)
