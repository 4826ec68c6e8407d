package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.QueuedResult
import app.obmetro.data.hwMessage

private suspend fun submitQuizResult(
    app: ObmetroApp,
    homework: String,
    key: String,
    test: Int,
    state: QuizState,
    seconds: Int,
): String {
  // total counts every question in the state, not only those answered.
  val result =
      QueuedResult(
          homework = homework,
          key = key,
          test = test,
          correct = state.correct,
          total = state.questions.size,
          seconds = seconds,
      )
  // The submission outcome is returned as a message string.
  return hwMessage(app.submitHomework(result))
}
