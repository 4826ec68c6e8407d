/*
 * Pairs a title string with a vector icon, compared by value on both fields.
 */
package app.obmetro.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val title: String, val icon: ImageVector)
