package app.obmetro.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One answer button; its colour, border and shake animation reflect the pick.
@Composable
private fun Choice(
    text: String, isAnswer: Boolean, picked: String?,
    t: UiStrings,
    onPick: (String) -> Unit,
    modifier: Modifier, size: Int
) {
    val answered = picked != null
    // Choices are matched by text, so two choices with the same text would both count as picked.
    val isPicked = text == picked
    // Order matters: the correct answer turns green even when it is the one picked, and only a
    // wrong pick turns red.
    val bgBase = when {
        !answered -> pastelCream
        isAnswer -> goodBg
        isPicked -> badBg
        else -> pastelCream.copy(alpha = 0.5f)
    }
    val bg by animateColorAsState(bgBase, label = "choice")
    val border = when {
        answered && isAnswer -> BorderStroke(3.dp, good)
        answered && isPicked -> BorderStroke(3.dp, bad)
        else -> null
    }
    // Shake offset for wrong feedback
    val shake = remember { Animatable(0f) }
    val haptic = LocalHapticFeedback.current
    // Keyed on the pick, so feedback runs once when the answer lands, not on every recomposition.
    LaunchedEffect(isPicked, answered) {
        if (isPicked && answered) {
            if (isAnswer) {
                haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            } else {
                haptic.performHapticFeedback(HapticFeedbackType.Reject)
                // The swings shrink and end at 0 so the button settles back in place.
                for (v in listOf(-10f, 10f, -6f, 6f, 0f)) {
                    shake.animateTo(v)
                }
            }
        }
    }
    // Disabling every choice once answered means onPick fires at most once while picked stays set;
    // the shake moves only the drawing, not the layout.
    Surface(
        onClick = { onPick(text) },
        enabled = !answered,
        color = bg,
        shape = RoundedCornerShape(18.dp),
        border = border,
        modifier = modifier
            .heightIn(min = 64.dp)
            .graphicsLayer { translationX = shake.value }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.padding(12.dp)
        ) {
            // A wrong pick gets a cross, and the correct answer always gets a tick.
            if (answered && isAnswer) {
                Icon(Icons.Rounded.Check, contentDescription = t.correct, tint = good,
                    modifier = Modifier.padding(end = 4.dp).size(size.dp))
            } else if (answered && isPicked && !isAnswer) {
                Icon(Icons.Rounded.Close, contentDescription = t.wrong, tint = bad,
                    modifier = Modifier.padding(end = 4.dp).size(size.dp))
            }
            Text(
                text = text,
                color = ink,
                fontWeight = FontWeight.ExtraBold,
                fontSize = size.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
