/*
 * Serializable entry for a topic and test number; omitted fields take defaults, leaving done null
 * and passed false.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class HwItem(
    val topic: String,
    val test: Int,
    val title: String = "",
    val size: Int = 0,
    val done: HwDone? = null,
    val passed: Boolean = false
)
