/*
 * Holds a composable lambda that draws the rounded backspace icon centered in a Box and tinted
 * with ink.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

internal val backspaceKeyContent: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // contentDescription is null, so the icon gives accessibility services no label.
            Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = null, tint = ink)
        }
    }
