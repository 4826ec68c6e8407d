package app.obmetro.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clear the wrong-answer mark after a short pause, unless another choice has been marked since.
suspend fun clearChoiceWrongLater(choice: String, wrongState: MutableState<String?>) {
  delay(600)
  // Matching by value means the first timer also clears a second wrong tap on the same choice
  // early.
  if (wrongState.value == choice) wrongState.value = null
}
