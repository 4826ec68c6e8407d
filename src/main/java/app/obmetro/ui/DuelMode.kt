package app.obmetro.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Bir düello modu kartı. */
private data class DuelMode(val id: String, val icon: ImageVector, val title: String, val blurb: String)
