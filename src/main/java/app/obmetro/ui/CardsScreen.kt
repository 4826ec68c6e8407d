package app.obmetro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.WORD_CARDS
import app.obmetro.data.cards
import app.obmetro.data.disabled
import app.obmetro.data.lang
import app.obmetro.data.long
import app.obmetro.data.timeUp
import app.obmetro.domain.Deck
import app.obmetro.domain.Rng
import app.obmetro.domain.pickSession
import app.obmetro.domain.reviewCard
import app.obmetro.domain.shuffle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Cards per session, and XP for each right answer.
private const val SESSION_CARDS = 10
private const val XP_EACH = 5

private val CARD_MODES = listOf(
    CardMode("flip", Icons.Rounded.Style, "Kartları çevir", "Ön yüze bak, çevir, bilip bilmediğini söyle"),
    CardMode("quiz", Icons.Rounded.Quiz, "Doğruyu seç", "Kartın karşılığını şıklardan bul"),
)

/** Kelime ve bilgi kartları: desteler, çalışma biçimi ve aralıklı tekrar oturumu. */
@Composable
fun CardsScreen(app: ObmetroApp, onBack: () -> Unit) {
    val progress by app.progress.state.collectAsStateWithLifecycle()
    var deckId by rememberSaveable { mutableStateOf<String?>(null) }
    var mode by rememberSaveable { mutableStateOf<String?>(null) }
    var run by rememberSaveable { mutableIntStateOf(0) }
    // Back steps out of the session first, then out of the deck.
    BackHandler(enabled = deckId != null) { if (mode != null) mode = null else deckId = null }
    if (WORD_CARDS in progress.disabled) return ClosedModule(onBack)
    // Checked only outside a session, so a running session is not cut off.
    if (mode == null && progress.timeUp()) return TimeUp(onBack)
    GameClock(app, WORD_CARDS)
    val deck = app.games.decks.firstOrNull { it.id == deckId }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        BackHeader(deck?.title ?: "Kelime & Bilgi Kartları") {
            when {
                mode != null -> mode = null
                deck != null -> deckId = null
                else -> onBack()
            }
        }
        val current = mode
        if (deck != null && current != null) {
            key(run) { CardSession(app, deck, current, onAgain = { run++ }, onExit = { mode = null }) }
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (deck == null) app.games.decks.forEach { d ->
                val cards = app.games.cards.filter { it.deck == d.id }
                // A card counts as learned from box 4 upward, as for the card badges.
                val mastered = cards.count { (progress.cards[it.id] as? JsonObject)?.long("box")?.let { b -> b >= 4 } == true }
                Surface(onClick = DeckPick({ deckId = it }, d), shape = RoundedCornerShape(24.dp), color = cardBg, shadowElevation = 1.dp) {
                    DeckListItemContent(mastered, cards, d)
                }
            } else CARD_MODES.forEach { m ->
                Surface(
                    onClick = { mode = m.id; run++ },
                    shape = RoundedCornerShape(24.dp), color = cardBg, shadowElevation = 1.dp,
                ) {
                    Row(Modifier.fillMaxWidth().heightIn(min = 84.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconBadge(lookOf("ingilizce").copy(icon = m.icon), 52.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(m.title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                            Text(m.blurb, color = ink.copy(alpha = 0.62f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CardSession(app: ObmetroApp, deck: Deck, mode: String, onAgain: () -> Unit, onExit: () -> Unit) {
    val all = remember(deck) { app.games.cards.filter { it.deck == deck.id } }
    // Due cards first, then unseen ones, then the rest (pickSession), fixed for the session.
    val cards = remember(deck) {
        pickSession(all.map { it.id }, app.progress.state.value.cards, SESSION_CARDS).map { id -> all.first { it.id == id } }
    }
    val rng = remember { Rng { Math.random() } }
    var i by remember { mutableIntStateOf(0) }
    var correct by remember { mutableIntStateOf(0) }
    var flipped by remember { mutableStateOf(false) }
    var picked by remember { mutableStateOf<String?>(null) }
    // The new box states of the cards answered in this session, stored together with the last answer.
    val reviewed = remember { mutableMapOf<String, JsonObject>() }
    val owner = remember { Any() }
    DisposableEffect(owner) { CardSessionDisposable(app, owner) }
    val t = uiStrings(app.progress.state.value.lang)

    if (i >= cards.size) {
        RunResult(
            look = lookOf("ingilizce").copy(icon = Icons.Rounded.Style),
            title = if (correct == cards.size) t.great else if (correct * 2 >= cards.size) t.well else t.goodTry,
            note = "${cards.size} karttan $correct doğru · +${correct * XP_EACH} puan",
            stats = listOf(t.correct to "$correct", t.wrong to "${cards.size - correct}"),
            onAgain = onAgain, onBack = onExit, t = t,
        )
        return
    }
    val card = cards[i]
    LaunchedEffect(i) { app.speaker.say(card.front, owner, card.lang) }

    fun answer(ok: Boolean) {
        val state = reviewed[card.id] ?: app.progress.state.value.cards[card.id] as? JsonObject
        reviewed[card.id] = reviewCard(state, ok)
        if (ok) correct++
        val score = correct
        val snapshot = if (i == cards.lastIndex) JsonObject(reviewed.toMap()) else null
        // Saved on the app scope, so leaving the screen right after an answer does not lose it.
        app.scope.launch { recordCardResult(app, ok, XP_EACH, snapshot, score) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Kart ${i + 1}/${cards.size}", color = ink.copy(alpha = 0.62f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Surface(
            onClick = { if (mode == "flip") flipped = !flipped else app.speaker.say(card.front, owner, card.lang) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp),
            shape = RoundedCornerShape(28.dp), color = if (flipped) pastelSky else cardBg, shadowElevation = 2.dp,
        ) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text(card.emoji, fontSize = 64.sp)
                Text(if (flipped) card.back else card.front, color = ink, fontSize = 28.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                if (flipped) card.example?.let {
                    Text(it, color = ink.copy(alpha = 0.7f), fontSize = 15.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp))
                }
                if (mode == "flip" && !flipped) Text("Çevirmek için dokun", color = ink.copy(alpha = 0.5f), fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            }
        }
        if (mode == "flip") {
            if (flipped) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BigButton("Bilmiyordum", { answer(false); flipped = false; i++ }, Modifier.weight(1f), color = Bad)
                BigButton("Biliyordum", { answer(true); flipped = false; i++ }, Modifier.weight(1f), color = Good)
            }
        } else {
            // The card's own wrong answers, or else the other cards' backs, as distractors.
            val options = remember(i) {
                val wrong = card.wrong ?: shuffle(rng, all.map { it.back }.distinct().filter { it != card.back })
                shuffle(rng, listOf(card.back) + wrong.take(3))
            }
            options.forEach { o ->
                val color = when {
                    picked == null -> cardBg
                    o == card.back -> Good
                    o == picked -> Bad
                    else -> cardBg
                }
                BigButton(o, { if (picked == null) { picked = o; answer(o == card.back) } }, color = color)
            }
            // The feedback stays for a moment, then the next card opens.
            LaunchedEffect(picked) {
                if (picked != null) { delay(900); picked = null; i++ }
            }
        }
    }
}
