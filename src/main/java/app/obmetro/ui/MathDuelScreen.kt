package app.obmetro.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Balance
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.MATH_DUEL
import app.obmetro.data.disabled
import app.obmetro.data.timeUp
import app.obmetro.domain.DuelKind
import app.obmetro.domain.DuelQuestion
import app.obmetro.domain.arithmetic
import app.obmetro.domain.compare
import app.obmetro.domain.logicPuzzle
import app.obmetro.domain.randInt
import app.obmetro.domain.timesTable
import kotlinx.coroutines.launch

// Rounds of one duel; duelBoardNextRound ends the duel after the tenth.
internal const val DUEL_ROUNDS = 10

private val DUEL_MODES = listOf(
    DuelMode("solo", Icons.Rounded.Person, "Baykuşa karşı", "Tek başına 10 tur: her yanlışın baykuşa puan"),
    DuelMode("duo", Icons.Rounded.Groups, "İki kişilik düello", "Aynı cihazda karşılıklı: ilk doğru bilen turu alır"),
    DuelMode(DuelKind.Table.name, Icons.Rounded.Dialpad, "Çarpım tablosu", "Cevabı tuşlarla yaz"),
    DuelMode(DuelKind.Compare.name, Icons.Rounded.Balance, "Büyük mü, küçük mü?", "İki yanı karşılaştır: <, = ya da >"),
    DuelMode(DuelKind.Logic.name, Icons.Rounded.Extension, "Örüntüler", "Eksik sayıyı bul, cevabı tuşlarla yaz"),
)

/** Matematik düellosu: mod seçimi, iki kişilik tahta, baykuşa karşı ve tek kişilik koşular. */
@Composable
fun MathDuelScreen(app: ObmetroApp, onBack: () -> Unit) {
    val progress by app.progress.state.collectAsStateWithLifecycle()
    var mode by rememberSaveable { mutableStateOf<String?>(null) }
    var run by rememberSaveable { mutableIntStateOf(0) }
    BackHandler(enabled = mode != null) { mode = null }
    if (MATH_DUEL in progress.disabled) return ClosedModule(onBack)
    // Checked only on the mode list, so a running duel is not cut off.
    if (mode == null && progress.timeUp()) return TimeUp(onBack)
    GameClock(app, MATH_DUEL)
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        val current = DUEL_MODES.firstOrNull { it.id == mode }
        BackHeader(current?.title ?: "Matematik Düellosu") { if (mode != null) mode = null else onBack() }
        if (current == null) Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DUEL_MODES.forEach { m ->
                Surface(onClick = { mode = m.id; run++ }, shape = RoundedCornerShape(24.dp), color = cardBg, shadowElevation = 1.dp) {
                    Row(Modifier.fillMaxWidth().heightIn(min = 84.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconBadge(lookOf("matematik").copy(icon = m.icon), 52.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(m.title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                            Text(m.blurb, color = ink.copy(alpha = 0.62f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        } else key(run) {
            val exit = { mode = null }
            if (current.id != "solo" && current.id != "duo") Runner(app, current, onAgain = { run++ }, onExit = exit)
            else DuelBoard(app, players = if (current.id == "solo") 1 else 2, onAgain = { run++ }, onExit = exit)
        }
    }
}

@Composable
private fun DuelBoard(app: ObmetroApp, players: Int, onAgain: () -> Unit, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ad = remember { Adaptive(app, MATH_DUEL) }
    // Answer times of both players, and the moment the current question appeared.
    val st = remember { LongArray(3).also { it[2] = SystemClock.elapsedRealtime() } }
    val round = remember { mutableIntStateOf(0) }
    val done = remember { mutableStateOf(false) }
    val q = remember { mutableStateOf(arithmetic(gameRng, ad.level)) }
    val locked = remember { mutableStateOf(false to false) }
    val wrongs = remember { mutableStateOf(emptyList<Pair<Int, Int>>()) }
    val winner = remember { mutableStateOf<Int?>(null) }
    val scores = remember { mutableStateOf(0 to 0) }
    val names = if (players == 1) "Sen" to "Baykuş" else "Oyuncu 1" to "Oyuncu 2"

    LaunchedEffect(done.value) { if (done.value) saveDuelBoardScores(app, scores, players) }
    if (done.value) {
        val (a, b) = scores.value
        RunResult(
            look = lookOf("matematik"),
            title = when {
                a == b -> "Berabere!"
                players == 1 -> if (a > b) "Baykuşu yendin!" else "Bir daha deneyelim!"
                else -> "${if (a > b) names.first else names.second} kazandı!"
            },
            note = "Skor $a - $b" + if (players == 1 && a > b) " · +20 puan" else "",
            stats = listOf(names.first to "$a", names.second to "$b"),
            onAgain = onAgain, onBack = onExit,
        )
        return
    }

    fun pick(p: Int, choice: Int) {
        val mine = if (p == 0) locked.value.first else locked.value.second
        if (winner.value != null || mine) return
        val ms = SystemClock.elapsedRealtime() - st[2]
        st[p] = ms
        val ok = choice == q.value.answer
        // The device's own child is player one: only those answers steer the level and earn XP.
        if (p == 0) ad.report(ok, ms)
        val (a, b) = scores.value
        if (ok) {
            winner.value = p
            scores.value = if (p == 0) a + 1 to b else a to b + 1
        } else {
            wrongs.value = wrongs.value + (p to choice)
            locked.value = if (p == 0) true to locked.value.second else locked.value.first to true
            // Alone against the owl, a wrong answer gives the owl the round.
            if (players == 1) { winner.value = 1; scores.value = a to b + 1 }
        }
        // The round ends with a winner, or when both players have missed.
        if (winner.value != null || (locked.value.first && locked.value.second)) {
            scope.launch { duelBoardNextRound(st, ad, round, done, q, locked, wrongs, winner) }
        }
    }

    Column(Modifier.fillMaxSize().padding(bottom = 12.dp)) {
        if (players == 2) {
            // Player two sits across the device, so their half is turned upside down.
            DuelPad(names.second, 1, q.value, wrongs.value, winner.value, st[1], scores.value.second,
                Modifier.weight(1f).rotate(180f), ::pick)
            HorizontalDivider(color = ink.copy(alpha = 0.15f))
        } else {
            Text("${names.second}: ${scores.value.second}", color = ink.copy(alpha = 0.7f), fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        Text("Tur ${round.intValue + 1}/$DUEL_ROUNDS", color = ink.copy(alpha = 0.55f), fontSize = 13.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally).padding(4.dp))
        DuelPad(names.first, 0, q.value, wrongs.value, winner.value, st[0], scores.value.first, Modifier.weight(1f), ::pick)
    }
}

/** One player's half of the board: score, question and the four answers. */
@Composable
private fun DuelPad(
    name: String, me: Int, q: DuelQuestion, wrongs: List<Pair<Int, Int>>, winner: Int?, ms: Long, score: Int,
    modifier: Modifier, onPick: (Int, Int) -> Unit,
) {
    Column(modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "$name · $score" + if (winner == me) " · ${"%.1f".format(ms / 1000.0)} sn" else "",
            color = if (winner == me) Good else ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(q.text, color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        q.hint?.let { Text(it, color = ink.copy(alpha = 0.6f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        q.options.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { o ->
                    val color = when {
                        winner != null && o == q.answer -> Good
                        (me to o) in wrongs -> Bad
                        else -> TrustBlue
                    }
                    BigButton(q.labels?.get(o) ?: "$o", { onPick(me, o) }, Modifier.weight(1f), color = color)
                }
            }
        }
    }
}

/** A runner question from the module's generator of [kind]; the times table is one from 2 to 9. */
private fun runnerQuestion(kind: DuelKind, level: Int): DuelQuestion = when (kind) {
    DuelKind.Table -> timesTable(gameRng, randInt(gameRng, 2, 9))
    DuelKind.Compare -> compare(gameRng, level)
    DuelKind.Logic -> logicPuzzle(gameRng, level)
    DuelKind.Arithmetic -> arithmetic(gameRng, level)
}

/** Tek kişilik koşu: modun üretecinden on soru; cevap tuşlarla yazılır ya da işaretiyle seçilir. */
@Composable
private fun Runner(app: ObmetroApp, mode: DuelMode, onAgain: () -> Unit, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ad = remember { Adaptive(app, MATH_DUEL) }
    val q = remember { mutableStateOf(runnerQuestion(DuelKind.valueOf(mode.id), ad.level)) }
    val typed = remember { mutableStateOf("") }
    val feedback = remember { mutableStateOf<Feedback?>(null) }
    val levelMsg = remember { mutableStateOf<String?>(null) }
    val idx = remember { mutableIntStateOf(0) }
    val done = remember { mutableStateOf(false) }
    val shownAt = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Right answers, and the longest unbroken row of them, saved as the score and the best streak.
    val score = remember { mutableIntStateOf(0) }
    val best = remember { mutableIntStateOf(0) }
    val streak = remember { mutableIntStateOf(0) }

    LaunchedEffect(done.value) { if (done.value) saveRunnerScore(app, score, best) }
    if (done.value) {
        RunResult(
            look = lookOf("matematik").copy(icon = mode.icon),
            title = if (score.intValue * 2 > DUEL_ROUNDS) "Harika iş çıkardın!" else "Bir daha deneyelim!",
            note = "$DUEL_ROUNDS sorudan ${score.intValue} doğru",
            stats = listOf("Doğru" to "${score.intValue}", "En uzun seri" to "${best.intValue}"),
            onAgain = onAgain, onBack = onExit,
        )
        return
    }
    fun submit(v: Int) {
        if (feedback.value != null) return
        val ok = v == q.value.answer
        // Adaptive records the answer, adds 5 XP for a right one and moves the level.
        val d = ad.report(ok, SystemClock.elapsedRealtime() - shownAt.longValue, xp = if (ok) 5 else 0)
        if (d != 0) levelMsg.value = if (d > 0) "Seviye atladın: ${ad.level}!" else "Seviye ${ad.level}: biraz daha kolay"
        if (ok) { score.intValue++; streak.intValue++; best.intValue = maxOf(best.intValue, streak.intValue) } else streak.intValue = 0
        feedback.value = Feedback(ok, v)
        scope.launch {
            advanceRunnerQuestion(ok, DUEL_ROUNDS, { runnerQuestion(it.kind, ad.level) }, levelMsg, idx, done, q, typed, feedback, shownAt)
        }
    }
    val shown = { v: Int -> q.value.labels?.get(v) ?: "$v" }
    val f = feedback.value

    // Scrolls, so the keypad stays reachable under a hint and a level message on a small screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Soru ${idx.intValue + 1}/$DUEL_ROUNDS · ${score.intValue} doğru", color = ink.copy(alpha = 0.6f),
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
        levelMsg.value?.let { Text(it, color = Good, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold) }
        Text(q.value.text, color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        q.value.hint?.let { Text(it, color = ink.copy(alpha = 0.6f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        Text(
            when { f == null -> typed.value.ifEmpty { "?" }; f.ok -> "${shown(f.picked)} ✓"; else -> shown(q.value.answer) },
            color = when { f == null -> TrustBlue; f.ok -> Good; else -> Bad },
            fontSize = 36.sp, fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(6.dp))
        // Answers with labels (such as < = >) are picked; the others are typed.
        val labels = q.value.labels
        if (labels != null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            q.value.options.forEach { o -> BigButton(labels.getValue(o), { submit(o) }, Modifier.weight(1f), color = TrustBlue) }
        } else listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "OK")).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { k ->
                    Surface(
                        onClick = {
                            when (k) {
                                "⌫" -> if (f == null) typed.value = typed.value.dropLast(1)
                                "OK" -> typed.value.toIntOrNull()?.let(::submit)
                                // Four digits are enough for every typed answer.
                                else -> if (f == null && typed.value.length < 4) typed.value += k
                            }
                        },
                        modifier = Modifier.weight(1f).height(60.dp),
                        shape = RoundedCornerShape(18.dp),
                        color = if (k == "OK") Good else cardBg, shadowElevation = 1.dp,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            when (k) {
                                "⌫" -> backspaceKeyContent()
                                else -> Text(k, color = if (k == "OK") Color.White else ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }
        }
    }
}
