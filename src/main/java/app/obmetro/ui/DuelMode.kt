package app.obmetro.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Bir düello modu kartı. */
internal data class DuelMode(val id: String, val icon: ImageVector, val title: String, val blurb: String)
