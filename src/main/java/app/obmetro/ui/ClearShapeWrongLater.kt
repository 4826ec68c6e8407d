package app.obmetro.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clear the wrong mark on the piece after a short pause, unless another piece has been marked since.
suspend fun clearShapeWrongLater(piece: String, wrongState: MutableState<String?>) {
  delay(500)
  // Matching by value means the first timer also clears a repeat wrong mark on the same piece
  // early.
  if (wrongState.value == piece) wrongState.value = null
}
