/*
 * Builds a queued result from the quiz state and timing, submits it as homework through the app,
 * and returns hwMessage's text for the reply.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.QueuedResult
import app.obmetro.data.hwMessage

internal suspend fun submitQuizResult(
    app: ObmetroApp,
    homework: String,
    key: String,
    test: Int,
    state: QuizState,
    seconds: Int,
): String {
  val result =
      QueuedResult(
          aid = homework,
          topic = key,
          test = test,
          correct = state.correct,
          total = state.questions.size,
          seconds = seconds,
      )
  return hwMessage(app.submitHomework(result))
}
