package app.obmetro.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A pickable tile: [id] keys the answer, [icon] and [label] are what is shown, [color] its tint.
 */
internal data class PreTile(val id: String, val icon: ImageVector, val label: String, val color: Color)
