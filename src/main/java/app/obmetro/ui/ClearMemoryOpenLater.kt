package app.obmetro.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Turn the open cards back down after a short pause.
suspend fun clearMemoryOpenLater(openState: MutableState<List<Int>>) {
  delay(900)
  // Closes every open card, including any opened during the pause.
  openState.value = emptyList()
}
