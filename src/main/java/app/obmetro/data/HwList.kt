package app.obmetro.data

import kotlinx.serialization.Serializable

/** Ödev listesi. */
@Serializable
data class HwList(val assignments: List<Assignment> = emptyList())
