package app.obmetro.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.obmetro.ObmetroApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun Choices(
    app: ObmetroApp,
    owner: Any,
    items: List<String>,
    correct: String,
    cols: Int,
    onComplete: (stars: Int) -> Unit,
    render: @Composable (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var mistakes by remember { mutableIntStateOf(0) }
    var wrongId by remember { mutableStateOf<String?>(null) }
    var won by remember { mutableStateOf(false) }
    // After two mistakes the correct answer is highlighted
    val showHint = mistakes >= 2 && !won

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // cols must be positive, or chunked throws. For example, 5 items with cols 3 give rows of
        // 3 and 2.
        items.chunked(cols).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                row.forEach { id ->
                    val border = when {
                        // Order sets priority: the win colour beats the hint, and the hint beats
                        // the wrong-tap flash.
                        won && id == correct -> good
                        showHint && id == correct -> sunnyYellow
                        wrongId == id -> bad.copy(alpha = 0.6f)
                        else -> Color.Transparent
                    }
                    val shape = RoundedCornerShape(28.dp)
                    val onTap = remember(id, correct, app, owner, onComplete, scope) {
                        {
                            // After the correct tap every tap is ignored, so onComplete runs only
                            // once and the 600 ms wait cannot add mistakes.
                            if (!won) {
                                Audio.play(app, if (id == correct) "correct" else "error")
                                if (id == correct) {
                                    won = true
                                    scope.launch {
                                        delay(600)
                                        // Stars follow the mistake count: none gives 3, one gives
                                        // 2, two or more give 1. The count is fixed by then,
                                        // because later taps are ignored once won.
                                        onComplete(if (mistakes == 0) 3 else if (mistakes == 1) 2 else 1)
                                    }
                                } else {
                                    mistakes++
                                    wrongId = id
                                    // The red flash on a wrong cell lasts 300 ms.
                                    scope.launch { delay(300); wrongId = null }
                                }
                            }
                        }
                    }
                    // Equal weights with a 1:1 aspect ratio keep every cell square and the same
                    // size.
                    Surface(
                        onClick = onTap,
                        shape = shape,
                        color = if (won && id == correct) goodBg else cardBg,
                        modifier = Modifier.weight(1f).aspectRatio(1f).border(4.dp, border, shape),
                        shadowElevation = 2.dp,
                    ) {
                        Box(contentAlignment = Alignment.Center) { render(id) }
                    }
                }
                // Pad an incomplete last row so cells keep the same width
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
