/*
 * Runs one quiz round described by a QuizSpec: it builds the questions, keeps the current index,
 * picked answer, streak and wrong answers in a StateFlow, speaks questions and feedback, and
 * writes progress. choose records an answer and, on a right answer, schedules advance after 1300
 * ms. advance either moves to the next question or finishes the round and saves it once, marking
 * saved. onCleared writes a partial round only when nothing was saved. Question reports go
 * straight to the API, are queued on RETRY, and are flushed from the queue at construction.
 */
package app.obmetro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.obmetro.ObmetroApp
import app.obmetro.data.Delivery
import app.obmetro.data.QueuedReport
import app.obmetro.data.addSeconds
import app.obmetro.data.addXp
import app.obmetro.data.finishSession
import app.obmetro.data.lang
import app.obmetro.data.questionId
import app.obmetro.data.recordAnswer
import app.obmetro.data.recordMistake
import app.obmetro.data.recordQuizStat
import app.obmetro.data.reportBody
import app.obmetro.data.reportedThisSession
import app.obmetro.data.setVoice
import app.obmetro.data.voiceOn
import app.obmetro.domain.MOVE_ON
import app.obmetro.domain.MOVE_ON_EN
import app.obmetro.domain.PRAISE
import app.obmetro.domain.PRAISE_EN
import app.obmetro.domain.Question
import app.obmetro.domain.ROUND_DONE
import app.obmetro.domain.ROUND_DONE_EN
import app.obmetro.domain.Speech
import app.obmetro.domain.speechOf

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Shared quiz engine: each quiz is described by a [QuizSpec]; answering, advancing and saving
 * live here.
 */
open class QuizViewModel(
    protected val app: ObmetroApp,
    private val spec: QuizSpec,
) : ViewModel() {
    val state = MutableStateFlow(QuizState(spec.build()))
    val note = MutableStateFlow<String?>(null)
    val listen get() = spec.listen
    val holding = MutableStateFlow(false)

    /** Index of the question whose solution is revealed. */
    val revealed = MutableStateFlow(-1)
    /**
     * Stores the current index, so the revealed solution belongs to one question; restart sets it
     * back to -1.
     */
    fun reveal() { revealed.value = state.value.index }

    /**
     * advance calls this only for silent specs, in place of marking the round done and saving it;
     * the default does nothing.
     */
    protected open fun roundEnded(correct: Int) {}

    val canReport get() = app.session.state.value?.account != null

    private val reports get() = app.reports
    /**
     * Reads the first question aloud and retries any queued reports as soon as the model exists.
     */
    init {
        read()
        flushReports()
    }
    /**
     * Cancelling the timer stops the 1300 ms auto-advance, so a right answer stays on screen until
     * advance is called; advance and again clear holding.
     */
    fun hold() {
        timer?.cancel()
        holding.value = true
    }

    fun flushReports() {
        // Runs only with a signed-in account, on app.scope so the flush outlives this view model.
        app.session.state.value?.account?.let { ac ->
            app.scope.launch { reports.flush(ac.email) { app.api.postQuestionReport(ac.token, it) } }
        }
    }

    fun report(q: Question, reason: String, note: String, onResult: (Delivery) -> Unit) {
        val ac = app.session.state.value?.account ?: return onResult(Delivery.DROP)
        val id = questionId(q)
        // A question already reported this session answers OK without another network call.
        if (!reportedThisSession.add(id)) return onResult(Delivery.OK)
        val s = state.value
        val body = reportBody(q, reason, note, s.index, spec.reportPath, spec.reportTest,
            if (en) "en" else "tr", appVersion)
        app.scope.launch {
            val d = app.api.postQuestionReport(ac.token, body)
            // RETRY keeps the body in the queue under the account email for a later flushReports;
            // DROP frees the id so the question can be reported again.
            when (d) {
                Delivery.RETRY -> reports.add(ac.email, QueuedReport(id, body.toString()))
                Delivery.DROP -> reportedThisSession.remove(id)
                Delivery.OK -> Unit
            }
            onResult(d)
        }
    }

    /**
     * Null when the package lookup throws.
     */
    private val appVersion: String?
        get() = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }
            .getOrNull()

    private var timer: Job? = null
    /**
     * Start of the span not yet counted; flushSeconds and again reset it.
     */
    private var began = System.currentTimeMillis()
    /**
     * Set once a finished round is written, so onCleared does not count it again.
     */
    protected var saved = false

    /** Speaks the current question and prefetches the speech of the next two. */
    private fun read() {
        val s = state.value
        val q = s.questions.getOrNull(s.index)
        if (q != null) app.speaker.speakAll(speechOf(q), this)
        viewModelScope.launch {
            // Uses the snapshot s, so at index 3 of 10 it prefetches questions at indices 4 and 5;
            // near the end fewer or none.
            val next = s.questions.drop(s.index + 1).take(2).flatMap(::speechOf)
            app.speaker.prefetch(next)
        }
    }

    /** Per-lesson quiz counters, recorded only when the spec has a stat key. */
    private fun withStat(json: JsonObject, correct: Int, wrong: Int, blank: Int, sec: Long): JsonObject =
        spec.statKey?.let { json.recordQuizStat(it, correct, wrong, blank, sec) } ?: json

    /** Swap in a fresh round, starting from the first question. */
    protected fun restart(questions: List<Question>) {
        state.value = QuizState(questions)
        revealed.value = -1
        read()
    }

    protected fun flushSeconds() {
        val sec = (System.currentTimeMillis() - began) / 1000
        // Restarting the clock keeps the same seconds from being added twice by a later save.
        began = System.currentTimeMillis()
        viewModelScope.launch { app.progress.update { it.addSeconds(sec) } }
    }

    /** Read the current question's full reading aloud now. */
    fun readAloud() {
        val q = state.value.let { it.questions.getOrNull(it.index) }
        if (q != null) app.speaker.readAloud(speechOf(q), this)
    }

    /** Read a full solution. A null [lang] means Turkish. */
    fun readSolution(text: String, lang: String? = null) {
        app.speaker.readAloud(listOf(Speech(text, lang ?: "tr-TR")), this)
    }

    private val en get() = app.progress.state.value.lang == "en"
    private val phraseLang get() = if (en) "en-US" else "tr-TR"

    /** Master voice toggle: flipping it on replays the current question, off stops the speaker. */
    fun toggleVoice() {
        viewModelScope.launch {
            val on = !app.progress.state.value.voiceOn
            app.progress.update { it.setVoice(on) }
            if (on) read() else app.speaker.stop()
        }
    }

    /** Records the picked answer and speaks a praise or move-on phrase in the session language. */
    fun choose(choice: String) {
        val s = state.value
        val q = s.questions[s.index]
        // A second pick is ignored until advance clears picked.
        if (s.picked != null) return
        val ok = choice == q.answer
        // One atomic transition.
        state.update {
            // With run 2, a right answer gives run 3 and bestRun at least 3; a wrong one sets run
            // to 0 and leaves bestRun as it was.
            it.copy(
                picked = choice,
                correct = it.correct + if (ok) 1 else 0,
                run = if (ok) it.run + 1 else 0,
                bestRun = maxOf(it.bestRun, if (ok) it.run + 1 else 0),
                wrong = if (ok) it.wrong else it.wrong + q,
            )
        }
        // Right answers earn XP and go through the spec's onRight; wrong ones are recorded as
        // mistakes unless the round is silent.
        viewModelScope.launch {
            app.progress.update {
                if (ok) {
                    spec.onRight(it.recordAnswer(true).addXp(5), q)
                } else if (spec.silent) {
                    it.recordAnswer(false)
                } else {
                    // Questions without an explanation are stored with the spec's how value.
                    val tagged = if (q.explain == null) q.copy(how = spec.how) else q
                    it.recordAnswer(false).recordMistake(tagged)
                }
            }
        }
        // Phrases follow the session language.
        val phrase = if (en) {
            if (ok) PRAISE_EN.random() else MOVE_ON_EN.random()
        } else {
            if (ok) PRAISE.random() else MOVE_ON.random()
        }
        app.speaker.say(phrase, this, phraseLang)
        // Only right answers advance by themselves; after a wrong one the round waits for an
        // advance call.
        if (ok) timer = viewModelScope.launch {
            delay(1300)
            advance()
        }
    }

    fun advance() {
        // Cancels a pending auto-advance so a manual advance does not move two questions.
        timer?.cancel()
        val s = state.value
        if (s.index + 1 < s.questions.size) {
            holding.value = false
            state.update { it.copy(index = it.index + 1, picked = null) }
            read()
        } else {
            // A silent round is neither marked done nor saved.
            if (spec.silent) {
                roundEnded(s.correct)
                return
            }
            state.update { it.copy(done = true) }
            val sec = (System.currentTimeMillis() - began) / 1000
            // Set before the coroutine runs, so an onCleared in between does not save the round a
            // second time.
            saved = true
            viewModelScope.launch {
                // finishSession runs before the spec's onFinish wrap.
                app.progress.update {
                    // Every unanswered-right question counts as wrong and none as blank: 10
                    // questions with 7 right record 7, 3, 0.
                    withStat(
                        spec.onFinish(it.finishSession(s.correct, s.bestRun), s),
                        s.correct,
                        s.questions.size - s.correct,
                        0,
                        sec,
                    ).addSeconds(sec)
                }
            }
            app.speaker.say(if (en) ROUND_DONE_EN.random() else ROUND_DONE.random(), this, phraseLang)
            spec.afterFinish?.let { hook ->
                app.scope.launch { note.value = hook(s, sec.toInt().coerceIn(0, 3600)) }
            }
        }
    }

    /**
     * Clears the note, hold, clock and saved flag before building a new round, so the new round
     * can be saved again.
     */
    fun again() {
        note.value = null
        holding.value = false
        began = System.currentTimeMillis()
        saved = false
        restart(spec.build())
    }

    override fun onCleared() {
        app.speaker.stop(this)
        val s = state.value
        // Index 4 with a pick gives 5 answered; without a pick, 4.
        val answered = s.index + if (s.picked != null) 1 else 0
        // A half-finished round still updates the counters and time, but counts no session;
        // only a finished round (advance → finishSession) does.
        if (!saved && answered != 0) {
            // Caps the time at 120 s per question, so 10 questions save at most 1200 s; blanks are
            // questions.size minus answered.
            val sec = ((System.currentTimeMillis() - began) / 1000)
                .coerceAtMost(s.questions.size * 120L)
            // Uses app.scope because viewModelScope is cancelled once onCleared runs.
            app.scope.launch {
                app.progress.update {
                    withStat(it, s.correct, answered - s.correct, s.questions.size - answered, sec).addSeconds(sec)
                }
            }
        }
    }
}
