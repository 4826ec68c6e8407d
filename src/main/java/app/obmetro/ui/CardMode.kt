/*
 * Groups id, Compose ImageVector icon, title and blurb with data-class value equality.
 */
package app.obmetro.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CardMode(
    val id: String,
    val icon: ImageVector,
    val title: String,
    val blurb: String,
)
