/*
 * Runs the preschool games section, where a menu of five tiles picks a game and a session of
 * PRESCHOOL_ROUNDS rounds then plays it at a difficulty taken from an Adaptive tracker.
 * PreschoolScreen keeps the chosen game id and a run counter in saveable state. Rounds keys all
 * session state on that counter and each round's state on the round index, so bumping either one
 * discards the old state. Each round view reports its mistake count through onComplete to
 * finishRound, which updates level and stars and then launches the step to the next round or to
 * the result. Speech calls carry an owner token tied to a DisposableEffect, and round content is
 * drawn from the shared gameRng. A separate public MemoryRoundView builds a card-matching board
 * from a JSON spec and reports a MiniGameResult.
 */
package app.obmetro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.PRESCHOOL
import app.obmetro.data.disabled
import app.obmetro.data.timeUp
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.max
import app.obmetro.domain.PRESCHOOL_ROUNDS
import app.obmetro.domain.ROUND_DONE
import app.obmetro.domain.Rng
import app.obmetro.domain.seeded
import app.obmetro.domain.animalRound
import app.obmetro.domain.colorRound
import app.obmetro.domain.optionCount
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import app.obmetro.domain.ChoiceRound
import app.obmetro.domain.PRAISE
import app.obmetro.domain.RETRY
import app.obmetro.domain.Speech
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import app.obmetro.domain.countRound
import app.obmetro.domain.memoryDeck
import app.obmetro.domain.memoryPairs
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.obmetro.domain.PreShape
import app.obmetro.domain.ShapeRound
import app.obmetro.domain.shapeRound

/**
 * Menu tiles in display order. The id is what Rounds dispatches on, and the label is both shown
 * and spoken on tap. chunked(2) lays them out two per row, so the fifth tile sits alone.
 */
private val PRE_TILES = listOf(
    PreTile("renk", Icons.Rounded.Palette, "Renkler", Color(0xFFFFCDD2)),
    PreTile("sekil", Icons.Rounded.Category, "Şekiller", Color(0xFFBBDEFB)),
    PreTile("hayvan", Icons.Rounded.Pets, "Hayvan Sesleri", Color(0xFFC8E6C9)),
    PreTile("sayi", Icons.Rounded.Tag, "Sayılar", Color(0xFFFFF59D)),
    PreTile("hafiza", Icons.Rounded.Style, "Hafıza", Color(0xFFE1BEE7)),
)

@Composable
fun PreschoolScreen(app: ObmetroApp, onBack: () -> Unit) {
    // Collected with lifecycle awareness, so the disabled set and timeUp() are re-read whenever
    // the progress flow emits.
    val progress by app.progress.state.collectAsStateWithLifecycle()
    // Null means the menu is showing. rememberSaveable keeps the open game across configuration
    // changes.
    var game by rememberSaveable { mutableStateOf<String?>(null) }
    // Session counter passed to Rounds as its key. Every tile tap and every "again" increments it,
    // so reopening the same game still starts with fresh state.
    var run by rememberSaveable { mutableIntStateOf(0) }
    // Identity-only token that tags speech started from the menu. The DisposableEffect returns the
    // disposer built from it, which runs when this screen leaves composition.
    val voice = remember { Any() }
    DisposableEffect(voice) { PreschoolScreenSpeechDisposer(app, voice) }
    // Only enabled while a game is open, so system back first returns to the menu. On the menu,
    // back goes to whatever handler sits above this screen.
    BackHandler(enabled = game != null) { game = null }
    // Checked before the time limit, so a disabled module shows as closed even when time is also
    // up.
    if (PRESCHOOL in progress.disabled) {
        ClosedModule(onBack)
        return
    }
    // Time-up only blocks the menu. A game already open keeps running, but onAgain below becomes
    // null, so no new session can start from the result screen.
    if (game == null && progress.timeUp()) {
        TimeUp(onBack)
        return
    }
    // Reached only after both gates pass, so the clock is composed only while the menu or a game
    // is actually shown.
    GameClock(app, PRESCHOOL)
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        // The header's back arrow mirrors the BackHandler: first it closes the game, and only then
        // does it leave the screen.
        BackHeader("Okul Öncesi Bulmacalar") { if (game != null) game = null else onBack() }
        val current = game
        if (current == null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "Bir oyun seç! Baykuş sana ne yapacağını söyleyecek.",
                    Modifier.fillMaxWidth(),
                    ink.copy(alpha = 0.65f),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
                // Rows of two tiles. With five tiles the last row holds one.
                for (pair in PRE_TILES.chunked(2)) Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The tap speaks the label, bumps run so Rounds gets a new key, and then opens
                    // the game.
                    for (t in pair) Surface(
                        onClick = {
                            app.speaker.say(t.label, voice)
                            run += 1
                            game = t.id
                        },
                        modifier = Modifier.weight(1f).aspectRatio(1f),
                        shape = RoundedCornerShape(28.dp),
                        color = t.color,
                        shadowElevation = 1.dp,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            Icon(t.icon, null, Modifier.size(72.dp), tint = Color(0xFF1B4F9C))
                            Text(t.label, color = Color(0xFF1B2A3A), fontWeight = FontWeight.Black, fontSize = 17.sp)
                        }
                    }
                    // Takes the empty half of a one-tile row, so the lone tile keeps the same
                    // width as the others instead of stretching.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        } else Rounds(
            app,
            game = current,
            key = run,
            onExit = { game = null },
            onAgain = if (progress.timeUp()) null else ({ run += 1 }),
        )
    }
}

/** Adaptive preschool games of 5 rounds each.
 *  sayi = counting, hayvan = animals, renk = colours, hafiza = memory, anything else = shapes. */
@Composable
private fun Rounds(
    app: ObmetroApp, game: String, key: Int, onExit: () -> Unit, onAgain: (() -> Unit)?,
) {
    // Everything remembered inside is dropped when key (the run counter) changes, which resets
    // Adaptive, round, stars, done and the start time together.
    key(key) {
        // Per-session speech owner. A new session gets a new token, and the old session's disposer
        // runs.
        val owner = remember { Any() }
        DisposableEffect(owner) { RoundsSpeechDisposer(app, owner) }
        // Created once per session. Its current level seeds levelState, and finishRound copies it
        // back after every report.
        val ad = remember { Adaptive(app, PRESCHOOL, 12000) }
        val scope = rememberCoroutineScope()
        // These state holders are kept as State objects rather than only delegated, so finishRound
        // and advanceRound can write them from outside composition.
        val levelState = remember { mutableIntStateOf(ad.level) }
        val level by levelState
        val roundState = remember { mutableIntStateOf(0) }
        var round by roundState
        val starsState = remember { mutableIntStateOf(0) }
        val stars by starsState
        val doneState = remember { mutableStateOf(false) }
        val done by doneState
        // elapsedRealtime is monotonic, so the round durations reported to Adaptive are not
        // affected by wall-clock changes.
        val startedAtState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }

        if (done) {
            // The headline uses max(1, stars) while the stat line shows the true count. With 0
            // stars the headline says 1 while the stat reads 0/PRESCHOOL_ROUNDS.
            RunResult(
                Look(Icons.Rounded.EmojiEvents, Color(0xFFFFCA28), Color(0xFFF57C00)),
                "Harikasın!", "${max(1, stars)} yıldız topladın",
                listOf("Yıldız" to "$stars/$PRESCHOOL_ROUNDS"),
                onAgain = onAgain, onBack = onExit,
            )
        }
        // Every round view hands over its mistake count; finishRound scores the round from it.
        val onComplete: (Int) -> Unit = { mistakes ->
            finishRound(ad, scope, startedAtState, levelState, starsState, app, owner, roundState, doneState, mistakes)
        }
        // The result replaces the board; a return@key here is miscompiled (ClassFormatError on load).
        if (!done) Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Round progress dots.
            Row(
                Modifier.padding(bottom = 14.dp)
                    .semantics { contentDescription = "Tur ${round + 1}/$PRESCHOOL_ROUNDS" },
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) {
                // One dot per round. Finished rounds are orange, the current round is blue, and
                // later rounds are faint. For example, with round = 2, dots 0 and 1 are orange,
                // dot 2 is blue, and the rest are faded.
                for (i in 0 until PRESCHOOL_ROUNDS) {
                    val c = when { i < round -> EnergyOrange; i == round -> TrustBlue; else -> Ink.copy(alpha = .15f) }
                    Box(Modifier.size(14.dp).background(c, CircleShape))
                }
            }
            // Keys the round content on the round index, so each new round gets a fresh board and
            // fresh remembered data, and SayOnOpen speaks again.
            key(round) {
                // Fixed for the whole round. A level change from finishRound only affects the
                // option count of the next round.
                val n = remember { optionCount(level) }
                // The hayvan and renk branches remember their ChoiceRound inline, so it is drawn
                // from gameRng once per round and not on every recomposition.
                val preschool = app.games.preschool
                when (game) {
                    "sayi" -> CountRoundView(app, owner, n, level, onComplete)
                    "hayvan" -> ChoiceRoundView(app, owner, remember { animalRound(gameRng, preschool, n) }, onComplete, swatch = false)
                    "renk" -> ChoiceRoundView(app, owner, remember { colorRound(gameRng, preschool, n) }, onComplete, swatch = true)
                    "hafiza" -> MemoryRoundView(app, owner, n, onComplete)
                    else -> ShapeRoundView(app, owner, n, onComplete)
                }
            }
        }
    }
}

/** The one seeded source every game round draws from; seeded per app start, so rounds differ between runs. */
internal val gameRng: Rng = seeded(System.nanoTime().toInt())

/** Says one round-done phrase when a whole board is finished. */
private fun ObmetroApp.playCompletionAudio(owner: Any?) = speaker.say(ROUND_DONE.random(), owner)

/** Prompt bar; tapping it reads the prompt again. */
@Composable
private fun PromptBar(
    text: String,
    onSay: () -> Unit,
) {
    // The whole pill is the tap target. The semantics text joins the prompt with "Tekrar dinle",
    // so screen readers announce both the prompt and the action.
    Surface(
        onClick = onSay,
        modifier =
            Modifier
                .padding(bottom = 18.dp)
                .heightIn(min = 56.dp)
                .semantics {
                    contentDescription = "$text. Tekrar dinle"
                },
        shape = CircleShape,
        color = cardBg,
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = trustBlue)
            Text(
                text,
                modifier = Modifier.padding(start = 10.dp),
                color = ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/** Reads the prompt once when a round screen opens. */
@Composable
private fun SayOnOpen(
    app: ObmetroApp,
    owner: Any,
    text: String,
) {
    // Runs once each time the caller enters composition. If the round view is left within the 250
    // ms pause, the coroutine is cancelled and nothing is said.
    LaunchedEffect(Unit) {
        delay(250)
        app.speaker.say(text, owner)
    }
}

/** Scores a finished round, updates level and stars, then moves on. */
@Suppress("detekt:LongParameterList")
private fun finishRound(
    ad: Adaptive,
    scope: CoroutineScope,
    startedAt: MutableLongState,
    level: MutableIntState,
    stars: MutableIntState,
    app: ObmetroApp,
    owner: Any,
    round: MutableIntState,
    done: MutableState<Boolean>,
    mistakes: Int,
) {
    // Only a flawless round counts as ok. A single wrong tap (mistakes = 1) gives ok = false, no
    // star, and the lower third argument to report.
    val ok = mistakes == 0
    // The duration is measured from startedAt, which is passed on to advanceRound together with
    // the other states.
    ad.report(ok, SystemClock.elapsedRealtime() - startedAt.longValue, if (ok) 12 else 4)
    // Copied after report so the next round's optionCount sees the updated level.
    level.intValue = ad.level
    if (ok) {
        stars.intValue += 1
    }
    // Short pause, then the next round or the end of the session.
    scope.launch { advanceRound(app, owner, round, done, stars, startedAt) }
}

@Composable
private fun Choices(
    app: ObmetroApp,
    owner: Any,
    items: List<String>,
    correct: String,
    cols: Int,
    onComplete: (mistakes: Int) -> Unit,
    render: @Composable (String) -> Unit,
) {
    // Shared with choiceAttempt so the delayed clearing of the wrong mark runs in this view's
    // scope.
    val scope = rememberCoroutineScope()
    val mistakesState = remember { mutableIntStateOf(0) }
    val mistakes by mistakesState
    // Id of the most recent wrong tap, used to draw the red border.
    val wrongState = remember { mutableStateOf("") }
    val wrongId by wrongState
    val wonState = remember { mutableStateOf(false) }
    val won by wonState
    // After two mistakes the correct answer is highlighted
    val showHint = mistakes >= 2 && !won

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        items.chunked(cols).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                row.forEach { id ->
                    val border = when {
                        won && id == correct -> good
                        showHint && id == correct -> sunnyYellow
                        wrongId == id -> bad.copy(alpha = 0.6f)
                        else -> Color.Transparent
                    }
                    val shape = RoundedCornerShape(28.dp)
                    // Remembered per tile with its inputs as keys, so each tile keeps a stable
                    // click lambda until one of those inputs changes.
                    val onTap = remember(id, correct, app, owner, onComplete, scope) {
                        { choiceAttempt(id, correct, app, owner, onComplete, scope, wonState, mistakesState, wrongState) }
                    }
                    Surface(
                        onClick = onTap,
                        shape = shape,
                        color = if (won && id == correct) goodBg else cardBg,
                        modifier = Modifier.weight(1f).aspectRatio(1f).border(4.dp, border, shape),
                        shadowElevation = 2.dp,
                    ) {
                        Box(contentAlignment = Alignment.Center) { render(id) }
                    }
                }
                // Pad an incomplete last row so cells keep the same width
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Handles a tap on a choice: praises and completes on the right answer, otherwise
// counts a mistake and briefly marks the tapped item as wrong.
private fun choiceAttempt(
    v: String, correct: String, app: ObmetroApp, owner: Any, onComplete: (Int) -> Unit, scope: CoroutineScope,
    won: MutableState<Boolean>, mistakes: MutableIntState, wrong: MutableState<String>
) {
    // Once the right answer is tapped, every further tap is ignored, so onComplete fires at most
    // once per round.
    if (won.value) return
    if (v == correct) {
        // The count passed on is the number of wrong taps made before the correct one.
        won.value = true; app.speaker.say(PRAISE.random(), owner); onComplete(mistakes.intValue)
    } else {
        // The timer clears the mark only if it still belongs to this tap. For example, if A is
        // tapped wrong and B 200 ms later, A's timer finds B and leaves B's highlight alone.
        app.speaker.say(RETRY.random(), owner); wrong.value = v; mistakes.intValue++
        scope.launch { delay(500); if (wrong.value == v) wrong.value = "" }
    }
}

@Composable
private fun ChoiceRoundView(app: ObmetroApp, owner: Any, r: ChoiceRound, onComplete: (Int) -> Unit, swatch: Boolean) {
    // The spoken text (say) can differ from the shown text (prompt). Tapping the bar re-reads say,
    // not prompt.
    SayOnOpen(app, owner, r.say)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PromptBar(r.prompt) { app.speaker.readAloud(listOf(Speech(r.say)), owner) }
        // The colour sample appears only when the caller asks for it and the round actually
        // carries a swatch value.
        if (swatch && r.swatch != null) {
            Box(Modifier.padding(bottom = 18.dp).size(128.dp, 48.dp).background(hexColor(r.swatch), CircleShape).border(4.dp, Color.White, CircleShape))
        }
        Choices(app, owner, r.items, r.answer, cols = 2, onComplete) { Text(it, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Drops a leading "#", parses the rest as hex and forces the alpha byte to opaque. For example,
 * "#FF8800" gives 0xFF8800 | 0xFF000000 = 0xFFFF8800. A string that is not hex makes toLong throw.
 */
private fun hexColor(h: String): Color = Color(0xFF000000 or h.removePrefix("#").toLong(16))

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CountRoundView(app: ObmetroApp, owner: Any, n: Int, level: Int, onComplete: (Int) -> Unit) {
    val data = app.games.preschool
    // Remembered inside the round's key scope, so the count, the object and the options stay fixed
    // while the child taps.
    val g = remember { countRound(gameRng, data, n, level) }
    // Highest object number tapped so far. Objects with an index below it are drawn larger.
    var counted by remember { mutableIntStateOf(0) }
    SayOnOpen(app, owner, "Kaç tane var? Dokunarak say!")
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PromptBar("Kaç tane var?") {
            app.speaker.readAloud(listOf(Speech("Kaç tane var? Dokunarak say!")), owner)
        }
        FlowRow(
            modifier = Modifier
                .padding(bottom = 18.dp)
                .fillMaxWidth()
                .background(cardBg, RoundedCornerShape(28.dp))
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One tappable object per unit of the answer, so the number of objects on screen is
            // the correct count.
            for (i in 0 until g.count) {
                // maxOf keeps the count from shrinking. Tapping object 3 (i = 2) gives counted = 3
                // and speaks numberWords[3]; tapping object 1 afterwards still leaves counted at
                // 3, though it speaks numberWords[1].
                Surface(
                    onClick = { counted = maxOf(counted, i + 1); app.speaker.say(data.numberWords[i + 1], owner) },
                    modifier = Modifier.semantics { contentDescription = "${i + 1}. nesne" },
                    color = Color.Transparent,
                ) {
                    // Counted objects grow slightly — a visual record of how far they have counted.
                    Text(
                        g.thing,
                        fontSize = if (i < counted) 46.sp else 40.sp,
                        modifier = Modifier.padding(4.dp),
                    )
                }
            }
        }
        // The correct option is the count as a string. Rounds with more than three options use two
        // columns, and smaller ones use three.
        Choices(
            app, owner, g.items, g.count.toString(),
            cols = if (n > 3) 2 else 3, onComplete = onComplete,
        ) { BigText(it) }
    }
}

/** Tap the two matching cards. A correct match stays face up (and glows); a miss flips
 *  back after a beat. Clear every pair to finish the round. */
@Composable
private fun MemoryRoundView(
    app: ObmetroApp,
    owner: Any,
    n: Int,
    onComplete: (mistakes: Int) -> Unit,
) {
    // Pair count and deck are both derived once per round from n. The deck holds emoji strings
    // that are compared by text.
    val pairs = remember { memoryPairs(n) }
    val deck = remember { memoryDeck(gameRng, app.games.preschool, pairs) }
    val scope = rememberCoroutineScope()

    val openedState = remember { mutableStateOf(listOf<Int>()) }
    var opened by openedState // 0, 1 or 2 cards face up (unresolved)
    val matchedState = remember { mutableStateOf(listOf<String>()) }
    val matched by matchedState
    val missesState = remember { mutableIntStateOf(0) }
    var misses by missesState

    val prompt = "Ayn\u0131 resimleri bul!" // two identical cards
    SayOnOpen(app, owner, prompt)

    // Ignores a tap on a card that is already open, on a card whose pair is already found, or
    // while two cards are still being resolved.
    val pick: (Int) -> Unit = pick@{ i ->
        if (i in opened || deck[i] in matched || opened.size >= 2) return@pick

        val turn = opened + i
        // The first card of a turn just stays open, waiting for its partner.
        if (turn.size == 1) {
            opened = turn
            return@pick
        }

        val a = turn[0]
        val b = turn[1]
        // Cards match by equal emoji text, so found pairs are kept as emoji, not as card indices.
        // Both cards stay open until the pause ends, and the two-card guard holds off other taps.
        opened = turn
        // finishMemoryFlip is given the list with this pair already added. It also receives the
        // state objects it needs to update.
        if (deck[a] == deck[b]) {
            scope.launch { finishMemoryFlip(matched + deck[a], pairs, app, owner, onComplete, matchedState, openedState, missesState) }
        } else {
            // Only mismatched turns count as misses, and the opened list is then cleared by
            // clearMemoryOpenLater.
            misses++
            scope.launch { clearMemoryOpenLater(openedState) }
        }
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PromptBar(prompt) { app.speaker.readAloud(listOf(Speech(prompt)), owner) }
        val cols = if (deck.size <= 6) 3 else 4 // up to 6 cards → 3 per row, otherwise 4 per row
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            deck.indices.toList().chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { i ->
                        val emoji = deck[i]
                        val done = emoji in matched // this pair is found — stays face up
                        val up = i in opened || done
                        val shape = RoundedCornerShape(22.dp)
                        Surface(
                            onClick = { pick(i) },
                            modifier = Modifier.weight(1f).aspectRatio(1f)
                                .semantics { contentDescription = if (up) emoji else "Kapal\u0131 kart ${i + 1}" },
                            shape = shape,
                            color = when {
                                // Found cards get the success colour, open cards the card colour,
                                // and hidden cards the blue back.
                                done -> GoodBg
                                up -> CardBg
                                else -> TrustBlue
                            },
                            shadowElevation = 2.dp,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                if (up) {
                                    Text(emoji, fontSize = 40.sp)
                                } else {
                                    Text(
                                        "?", fontSize = 28.sp, fontWeight = FontWeight.Black,
                                        color = Color.White.copy(alpha = 0.8f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ShapeIcon(id: String, hex: String, outline: Boolean, size: Dp = 84.dp) {
    // Every path is drawn in a 100 × 100 unit box and scaled to the canvas. On a 168 px canvas, s
    // = 1.68.
    Canvas(Modifier.size(size)) {
        val s = this.size.minDimension / 100f
        val path = shapePath(id)
        // Stroke widths are scaled too, because they are drawn inside the scale block.
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            if (outline) {
                // An outline is a grey dashed stroke (8 units on, 6 units off) that marks an empty
                // slot.
                drawPath(
                    path,
                    Color(0xFF9CA3AF),
                    style = Stroke(width = 5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))),
                )
            } else {
                // A filled piece is drawn with its hex colour and then a 15 % black rim.
                drawPath(path, hexColor(hex))
                drawPath(path, Color.Black.copy(alpha = 0.15f), style = Stroke(width = 3f))
            }
        }
    }
}

/**
 * Builds the path in 0–100 units for ShapeIcon to scale. Any id not listed falls through to the
 * heart branch.
 */
private fun shapePath(id: String): Path {
    val p = Path()
    when (id) {
        "daire" -> p.addOval(Rect(10f, 10f, 90f, 90f))
        "kare" -> p.addRoundRect(RoundRect(12f, 12f, 88f, 88f, CornerRadius(8f)))
        "ucgen" -> { p.moveTo(50f, 10f); p.lineTo(92f, 88f); p.lineTo(8f, 88f); p.close() }
        "yildiz" -> {
            // Ten vertices that alternate between the outer points and the inner corners, starting
            // at the top point and going clockwise.
            val pts = listOf(50f to 6f, 62f to 38f, 96f to 38f, 68f to 58f, 79f to 92f, 50f to 71f, 21f to 92f, 32f to 58f, 4f to 38f, 38f to 38f)
            p.moveTo(pts[0].first, pts[0].second)
            for (i in 1 until pts.size) p.lineTo(pts[i].first, pts[i].second)
            p.close()
        }
        else -> { // kalp
            // The heart starts at the bottom tip (50, 88). It curves up the left side to the top
            // notch at (50, 32), then mirrors down the right side back to the tip.
            p.moveTo(50f, 88f)
            p.cubicTo(10f, 56f, 6f, 30f, 26f, 20f)
            p.cubicTo(40f, 14f, 50f, 24f, 50f, 32f)
            p.cubicTo(50f, 24f, 60f, 14f, 74f, 20f)
            p.cubicTo(94f, 30f, 90f, 56f, 50f, 88f)
            p.close()
        }
    }
    return p
}

/* ---- MEMORY-ROUND — kart eşleştir ---- */

@Composable
fun MemoryRoundView(app: ObmetroApp, owner: Any?, roundTitle: String, spec: JsonObject, onComplete: (MiniGameResult) -> Unit) {
    // The memoryRound object and its label must be present, because !! throws if either is
    // missing.
    val g = spec["memoryRound"]!!.jsonObject
    // Each palette entry is a list of numbers, read as floats and truncated to Int. A card's face
    // is one such list.
    val palette = g["palette"]!!.jsonArray.map { it.jsonArray.map { n -> n.jsonPrimitive.float.toInt() } }
    // A top-level pairs value overrides the one in the inner object and is capped at the palette
    // size. For example, a palette of 5 with pairs = 8 gives 5.
    val pairs = spec["pairs"]?.let { minOf(it.jsonPrimitive.int, palette.size) } ?: g["pairs"]!!.jsonPrimitive.int
    val srcPal = palette.shuffled().take(pairs)
    // Each palette index goes once into each half of the deck, in separately shuffled orders, so
    // every index appears exactly twice. For example, with pairs = 3, a = [2,0,1] and b = [1,2,0]
    // give ["2","0","1","1","2","0"].
    val deck = remember(roundTitle) {
        val a = srcPal.indices.toMutableList(); val b = srcPal.indices.toMutableList()
        a.shuffle(); b.shuffle()
        (0 until pairs * 2).map { (if (it < pairs) a[it] else b[it - pairs]).toString() }
    }
    // All board state is keyed on roundTitle, so a new title resets the deck, open cards, found
    // pairs and misses.
    var open by remember(roundTitle) { mutableStateOf(listOf<Int>()) }   // açık (henüz eşleşmemiş) kart indeksleri
    var found by remember(roundTitle) { mutableStateOf(listOf<String>()) } // eşleşmiş çift numaraları
    var misses by remember(roundTitle) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // The same label feeds both the spoken language key here and the HintLine below.
    AutoSpeak(roundTitle, app, owner, languageKey = "ui.zeka.${g["label"]!!.jsonPrimitive.content}")

    fun flip(i: Int) {
        // A tap is refused while two cards are up, on an open card, or on a card whose pair is
        // already found. This keeps taps out during both delays below.
        if (open.size >= 2 || i in open || deck[i] in found) return
        open = open + i
        if (open.size == 2) {
            if (deck[open[0]] == deck[open[1]]) { // eşleşti
                val f = found + deck[open[0]]
                // found is computed at tap time and applied after 340 ms. For example, completion
                // with pairs = 4 and misses = 2 reports (4 + 2 + 2) / 3 = 2 as the second value.
                scope.launch { delay(340); found = f; open = emptyList(); if (f.size == pairs) { app.playCompletionAudio(owner); onComplete(MiniGameResult(misses, (pairs + misses + 2) / 3)) } }
            } else { // yanlış → kısa süre açık kal
                // A miss is counted at once, and the two cards stay visible for 850 ms before both
                // close.
                misses++
                scope.launch { delay(850); open = emptyList() }
            }
        }
    }

    Column {
        Text(roundTitle, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp)); HintLine(app, g["label"]!!.jsonPrimitive.content)
        Spacer(Modifier.height(8.dp))
        // Live status line showing pairs found out of total and the number of wrong turns.
        Text("${found.size}/$pairs · ${misses} yanlış", color = OnColors.AxisMuted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Four fixed columns, whatever the deck size.
        LazyVerticalGrid(GridCells.Fixed(4), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(2.dp)) {
            items(deck.size) { i ->
                val isFound = deck[i] in found; val isOpen = i in open || isFound
                // The colour animates between hidden, open and found, so a flip fades instead of
                // jumping.
                val bg by animateColorAsState(if (isFound) Indigo500 else if (isOpen) LavenderLight else Lavender200, label = "fl")
                Box(
                    Modifier.height(66.dp).clip(RoundedCornerShape(12.dp)).background(bg).clickable { flip(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The face shows the palette entry's numbers joined by spaces, looked up
                    // through the card's index string.
                    if (isOpen) Text(srcPal[deck[i].toInt()].joinToString(" "), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = if (isFound) OnColors.Foreground else Indigo500)
                    else Text("?", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = OnColors.AxisMuted)
                }
            }
        }
    }
}

@Composable
private fun ShapeRoundView(app: ObmetroApp, owner: Any, n: Int, onComplete: (Int) -> Unit) {
    // Remembered once per round. picked supplies the slots, and pieces supplies the tappable
    // parts.
    val r = remember { shapeRound(gameRng, app.games.preschool, n) }
    val scope = rememberCoroutineScope()
    // Ids already placed. The round ends when this list is as long as picked.
    var placed by remember { mutableStateOf(listOf<String>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    val wrongState = remember { mutableStateOf<String?>(null) }
    var wrong by wrongState
    // Wrong placements only. Selecting a piece costs nothing.
    var mistakes by remember { mutableIntStateOf(0) }
    SayOnOpen(app, owner, "Şekilleri yerlerine sürükle!")
    // Seçili parçayı yuvaya yerleştirir; eşleşmezse hata sayılır.
    val place: (String, String) -> Unit = remember(app, r, owner, onComplete, scope) {
        { given, target ->
            if (given == target) {
                // A match stores the id and clears the selection, so the next slot tap does
                // nothing until another piece is chosen.
                placed = placed + given
                selected = null
                if (placed.size == r.picked.size) {
                    // onComplete is called from a launched coroutine, after the click handler has
                    // returned.
                    scope.launch { onComplete(mistakes) }
                }
            } else {
                // selected is kept after a wrong placement, so the piece stays chosen and its
                // border switches to the red wrong colour.
                mistakes++
                wrong = given
                scope.launch { clearShapeWrongLater(given, wrongState) }
            }
        }
    }
    // Ends in Unit so the lambda fits PromptBar's () -> Unit.
    val speakPrompt = remember(app, owner) { { app.speaker.readAloud(listOf(Speech("Şekilleri yerlerine sürükle!")), owner); Unit } }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PromptBar("Şekilleri yerine koy!", speakPrompt)
        // Yerleştirme alanı: tam şekilli yuvalar.
        Row(
            Modifier.padding(bottom = 22.dp).fillMaxWidth().background(cardBg, RoundedCornerShape(28.dp)).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tapping a slot does nothing until a piece is selected, and then tries that piece
            // against this slot's id.
            r.picked.forEach { sh ->
                Surface(
                    onClick = { selected?.let { place(it, sh.id) } },
                    modifier = Modifier.weight(1f).aspectRatio(1f)
                        .semantics { contentDescription = "${sh.name} yuvası" },
                    shape = RoundedCornerShape(18.dp),
                    color = pastelCream,
                ) {
                    // The slot shows the dashed outline until its own shape has been placed, then
                    // the filled shape.
                    Box(contentAlignment = Alignment.Center) { ShapeIcon(sh.id, sh.color, outline = !placed.contains(sh.id), size = 64.dp) }
                }
            }
        }
        // Parçalar — yan yana aynı kare; yerleşenlerin yerinde şeffaf yer tutucu (kayma yok).
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Pieces are laid out in r.pieces order, with each placed piece swapped for a spacer
            // of the same size.
            r.pieces.forEach { sh ->
                if (placed.contains(sh.id)) {
                    Spacer(Modifier.weight(1f).aspectRatio(1f))
                } else {
                    val isSel = selected == sh.id
                    val isWrong = wrong == sh.id
                    // The border is 0 dp unless the piece is selected. A selected piece is orange,
                    // or red while it is the latest wrong placement.
                    Surface(
                        onClick = { selected = sh.id },
                        modifier = Modifier.weight(1f).aspectRatio(1f)
                            .border(if (isSel) 4.dp else 0.dp, if (isWrong) bad else energyOrange, RoundedCornerShape(18.dp))
                            .semantics { contentDescription = "${sh.name} parçası" },
                        shape = RoundedCornerShape(18.dp),
                        color = cardBg,
                        shadowElevation = 4.dp,
                    ) { Box(contentAlignment = Alignment.Center) { ShapeIcon(sh.id, sh.color, outline = false, size = 64.dp) } }
                }
            }
        }
        Text(
            "Şekle dokun, sonra yuvasına dokun.",
            modifier = Modifier.padding(top = 14.dp),
            color = ink.copy(0.5f), fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}
