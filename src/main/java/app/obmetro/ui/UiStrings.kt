package app.obmetro.ui

/**
 * Bilingual UI text. Turkish is the default.
 */
class UiStrings(
    val language: String,
    val test: String,
    val step: String,
    val placementTitle: String,
    val placementDone: String,
    val toUnits: String,
    val examTitle: String,
    val mistakesTitle: String,
    val correctAnswer: String,
    val howToSolve: String,
    val next: String,
    val voiceOn: String,
    val voiceOff: String,
    val voiceOnLabel: String,
    val voiceOffLabel: String,
    val readQuestion: String,
    val listenSolve: String,
    val listenHint: String,
    val listenVoiceOff: String,
    val listenAgain: String,
    val listenPlaceholder: String,
    val showText: String,
    val readSolution: String,
    val correctCount: String,
    val correct: String,
    val wrong: String,
    val great: String,
    val well: String,
    val fine: String,
    val goodTry: String,
    val nextTest: String,
    val backToTests: String,
    val again: String,
    val back: String,
    val allGood: String,
    val todayTitle: String,
    val todayNew: String,
    val fixedAll: String,
    val fixed: String,
    val left: String,
    val noMistakes: String,
    val noContent: String,
    val reportLink: String,
    val reportTitle: String,
    val reportReasons: List<String>,
    val reportNote: String,
    val reportSend: String,
    val reportCancel: String,
    val reportSending: String,
    val reportThanks: String,
    val reportQueued: String,
    val reportFailed: String,
    private val scoreFmt: (Int) -> String,
    private val weakFmt: (String) -> String,
    private val todayWeakFmt: (Int) -> String,
    private val clearedFmt: (Int) -> String,
    private val resultFmt: (total: Int, correct: Int) -> String,
) {
    /** Formats a percentage score. */
    fun success(p: Int): String = scoreFmt(p)

    /** Names the units still to be practised. */
    fun weakUnits(l: String): String = weakFmt(l)

    /** Daily suggestion: the percentage for the picked weak unit. */
    fun todayWeak(p: Int): String = todayWeakFmt(p)

    /** How many mistakes were removed from the list. */
    fun clearedNote(n: Int): String = clearedFmt(n)

    /** Summary line: correct answers out of the total and the points earned. */
    fun result(total: Int, correct: Int): String = resultFmt(total, correct)
}
