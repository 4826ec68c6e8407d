package app.obmetro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Une carte récompense cliquable (Surface = forme + fond + bordure, orange si choisie). */
@Composable
private fun Pick(
    on: Boolean,
    open: Boolean,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Surface(
        onClick = onClick,
        enabled = open,
        shape = shape,
        // Pastel quand sélectionné et débloqué ; fond de carte si débloqué ; gris doux si verrouillé.
        color = when {
            // The selected check must come before plain open, or a chosen card would get the
            // ordinary card background.
            on && open -> pastelSky
            open -> cardBg
            else -> ink.copy(alpha = .08f)
        },
        border = BorderStroke(3.dp, if (on) energyOrange else ink.copy(alpha = .08f)),
        modifier = modifier.heightIn(min = 64.dp).semantics {
            // Screen readers get this description; selected follows on alone, so a locked card can
            // still be announced as selected.
            this.contentDescription = description
            this.selected = on
        },
    ) {
        // 8dp padding keeps content clear of the 3dp border.
        Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center) { content() }
    }
}
