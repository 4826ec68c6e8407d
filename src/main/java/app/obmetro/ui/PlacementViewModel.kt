/*
 * Runs a placement quiz on the shared quiz engine. The first round's questions come from the
 * starting placement state. Each finished round's correct count advances the placement state
 * machine. Until that state is done, the step counter rises and a new round is built from the new
 * state. Once done, the chosen unit's title is published and its id is stored under a
 * grade/subject key.
 */
package app.obmetro.ui

import androidx.lifecycle.viewModelScope
import app.obmetro.ObmetroApp
import app.obmetro.data.setPlacement
import app.obmetro.domain.PlacementState
import app.obmetro.domain.Rng
import app.obmetro.domain.Subject
import app.obmetro.domain.placementDone
import app.obmetro.domain.placementQuestions
import app.obmetro.domain.placementResult
import app.obmetro.domain.placementStart
import app.obmetro.domain.placementStep
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Placement drives the shared [QuizViewModel] off the [placementStart]/[placementStep] state machine:
 * each round moves the placement on until [placementDone], then the resulting unit is shown and
 * recorded in the progress store.
 */
class PlacementViewModel(
    app: ObmetroApp,
    private val gradeId: String,
    private val subject: Subject,
) : QuizViewModel(app, QuizSpec({ placementQuestions(gradeId, subject, placementStart(subject)) { Math.random() } }, silent = true)) {
    private val rng = Rng { Math.random() }
    // Starts equal to the state the constructor's first round was built from, so the first step
    // continues from there.
    private var place: PlacementState = placementStart(subject)
    val step = MutableStateFlow(1)
    val result = MutableStateFlow<String?>(null)

    public override fun roundEnded(correct: Int) {
        flushSeconds()
        place = placementStep(place, correct)
        if (placementDone(place)) {
            val unit = subject.units[placementResult(subject, place)]
            saved = true
            result.value = unit.title
            // The key joins grade and subject ids with a slash, for example "g3/math".
            viewModelScope.launch { app.progress.update { it.setPlacement("$gradeId/${subject.id}", unit.id) } }
        } else {
            step.update { it + 1 }
            restart(placementQuestions(gradeId, subject, place, rng))
        }
    }
}
