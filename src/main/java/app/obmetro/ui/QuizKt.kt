/*
 * Each function forwards its parameters unchanged to one composable in the same package, adding no
 * state, remembered values or side effects of its own. Callbacks such as onBack, onNext and
 * onAgain pass through as-is, so the wrapped composable decides when they fire. The object holds
 * no fields, so its functions can be called in any order.
 */
package app.obmetro.ui

import androidx.compose.runtime.Composable
import app.obmetro.ObmetroApp

// Wrappers that re-invoke the quiz, placement, clock, time-up, round, question and
// result composables with the same arguments, so they can be composed again.
object QuizKt {
    /**
     * Arguments pass by name, so a change in the order of PlacementScreen's parameters would not
     * misroute them. The _9 variant below forwards identically.
     */
    @Composable
    public fun PlacementScreenLambda_7(
        app: ObmetroApp,
        gradeId: String,
        subjectId: String,
        onBack: () -> Unit,
    ) {
        PlacementScreen(app = app, gradeId = gradeId, subjectId = subjectId, onBack = onBack)
    }
    @Composable
    public fun PlacementScreenLambda_9(
        app: ObmetroApp,
        gradeId: String,
        subjectId: String,
        onBack: () -> Unit,
    ) {
        PlacementScreen(app = app, gradeId = gradeId, subjectId = subjectId, onBack = onBack)
    }
    /**
     * The show string goes through unchanged, and the _1 and _3 variants below do exactly the
     * same.
     */
    @Composable
    public fun QuestionShowLambda_0(show: String) {
        QuestionShow(show = show)
    }
    @Composable
    public fun QuestionShowLambda_1(show: String) {
        QuestionShow(show = show)
    }
    @Composable
    public fun QuestionShowLambda_3(show: String) {
        QuestionShow(show = show)
    }
    @Composable
    public fun QuizFrameLambda_5(
        app: ObmetroApp,
        model: QuizViewModel,
        gradeId: String,
        subjectId: String,
        onBack: () -> Unit,
        header: @Composable () -> Unit,
        content: @Composable (Any?) -> Unit,
    ) {
        // Arguments go positionally, so each lands correctly only while QuizFrame declares app,
        // model, gradeId, subjectId, onBack, header and content in this order. Two adjacent String
        // or lambda parameters swapped there would still compile.
        QuizFrame(
            app,
            model,
            gradeId,
            subjectId,
            onBack,
            header,
            content,
        )
    }
    /**
     * All nine values, including topicIndex, test and homework, pass by name. QuizScreenLambda_8
     * is identical.
     */
    @Composable
    public fun QuizScreenLambda_3(
        app: ObmetroApp,
        gradeId: String,
        subjectId: String,
        unitId: String,
        topicIndex: Int,
        test: Int,
        onNext: () -> Unit,
        onBack: () -> Unit,
        homework: String,
    ) {
        QuizScreen(
            app = app,
            gradeId = gradeId,
            subjectId = subjectId,
            unitId = unitId,
            topicIndex = topicIndex,
            test = test,
            onNext = onNext,
            onBack = onBack,
            homework = homework,
        )
    }
    @Composable
    public fun QuizScreenLambda_8(
        app: ObmetroApp,
        gradeId: String,
        subjectId: String,
        unitId: String,
        topicIndex: Int,
        test: Int,
        onNext: () -> Unit,
        onBack: () -> Unit,
        homework: String,
    ) {
        QuizScreen(
            app = app,
            gradeId = gradeId,
            subjectId = subjectId,
            unitId = unitId,
            topicIndex = topicIndex,
            test = test,
            onNext = onNext,
            onBack = onBack,
            homework = homework,
        )
    }
    @Composable
    public fun ResultLambda_1(
        state: QuizState,
        strings: UiStrings,
        onAgain: () -> Unit,
        onNext: () -> Unit,
        onBack: () -> Unit,
        homeworkNote: String,
    ) {
        // The names change at the call: state becomes s and strings becomes t, the short parameter
        // names that Result declares.
        Result(
            s = state,
            t = strings,
            onAgain = onAgain,
            onNext = onNext,
            onBack = onBack,
            homeworkNote = homeworkNote,
        )
    }
    @Composable
    public fun RoundLambda_7(
        state: QuizState,
        model: QuizViewModel,
        voice: Boolean,
        loading: Boolean,
        how: String,
        strings: UiStrings,
    ) {
        // Round gets the same renaming, with state to s, model to vm and strings to t. The voice
        // and loading flags pass through untouched.
        Round(
            s = state,
            vm = model,
            voice = voice,
            loading = loading,
            how = how,
            t = strings,
        )
    }
    @Composable
    public fun StudyClockLambda_1(app: ObmetroApp) {
        StudyClock(app = app)
    }
    @Composable
    public fun TimeUpLambda_1(onBack: () -> Unit) {
        // onBack is only handed over and is never invoked here.
        TimeUp(onBack = onBack)
    }
}
