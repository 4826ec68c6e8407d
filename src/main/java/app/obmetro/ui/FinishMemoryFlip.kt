package app.obmetro.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.obmetro.ObmetroApp
import app.obmetro.domain.PRAISE
import kotlinx.coroutines.delay

// After a short pause, record the found pairs and close the open cards.
suspend fun finishMemoryFlip(
  found: List<String>,
  pairs: Int,
  app: ObmetroApp,
  owner: Any,
  onComplete: (Int) -> Unit,
  foundState: MutableState<List<String>>,
  openState: MutableState<List<Int>>,
  missesState: MutableIntState,
) {
  delay(450)
  foundState.value = found
  openState.value = emptyList()
  // Checked against the list passed in, not the state just written.
  if (found.size == pairs) {  // board complete
    app.speaker.say(PRAISE.random(), owner)
    // The score is pairs minus misses, never below zero: 4 pairs with 1 miss gives 3.
    onComplete(maxOf(0, pairs - missesState.intValue))
  }
}
