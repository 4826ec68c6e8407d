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
    // The mistakes are the misses beyond the pair count, never below zero: 9 misses with 6 pairs gives 3.
    onComplete(maxOf(0, missesState.intValue - pairs))
  }
}
