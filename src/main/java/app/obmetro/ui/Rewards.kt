/*
 * Shows a child's reward state and lets them celebrate and choose rewards. ChildAvatar draws the
 * avatar inside an optional gradient frame ring. LevelUpHost opens a dialog with confetti and a
 * haptic while new rewards are pending, and RewardsScreen lists stickers, avatars, frames and
 * titles to pick from. Every view reads the progress JsonObject from app.progress.state, derives
 * the level from its XP, and asks app.rewards which items that level allows. Every change goes
 * back through app.progress.update: marking levels seen, granting sidekick accessories, and
 * equipping an avatar, frame or title.
 */
package app.obmetro.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obmetro.ObmetroApp
import app.obmetro.data.child
import app.obmetro.data.levelFromXp
import app.obmetro.data.xp
import app.obmetro.domain.FrameReward
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.data.markRewardSeen
import app.obmetro.data.rewardSeen
import app.obmetro.data.obj
import app.obmetro.data.str
import app.obmetro.domain.Reward
import app.obmetro.domain.Rewards
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextOverflow
import app.obmetro.data.equip
import app.obmetro.data.setProfile
import app.obmetro.data.xpForLevel
import app.obmetro.domain.TitleReward
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Six confetti colours; Confetti picks one per piece with i % CONFETTI.size, so pieces 0 and 6
 * share a colour.
 */
private val CONFETTI = listOf(
    Color(0xFFFF9800), Color(0xFF2196F3), Color(0xFFEC4899),
    Color(0xFF10B981), Color(0xFFFFC107), Color(0xFF8B5CF6),
)

/**
 * Uses android.graphics.Color.parseColor, which accepts forms such as "#RRGGBB" and "#AARRGGBB"
 * and throws IllegalArgumentException on other input, so a malformed frame colour fails while
 * drawing.
 */
private fun hex(c: String) = Color(android.graphics.Color.parseColor(c))

/**
 * Builds the frame's ring brush from its from and to colour strings; with no start or end given,
 * the gradient runs diagonally across the whole drawn bounds.
 */
private fun FrameReward.brush() = Brush.linearGradient(listOf(hex(from), hex(to)))

/** İçeriği alfa kanalına göre tek renkle boyayarak bir silüet çizer. */
private fun Modifier.silhouette(color: Color): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // The content is drawn first so the SrcIn rect below has glyph pixels to blend
            // against.
            drawContent()
            // SrcIn keeps the rect colour only where the content has alpha, which turns an emoji
            // into a flat single-colour shape. The Offscreen layer above confines this blend to
            // the content itself, not to what lies beneath it.
            drawRect(color, blendMode = BlendMode.SrcIn)
        }

/**
 * Draws an emoji as text sized in Dp, so it lines up with icon and image boxes that are sized the
 * same way.
 */
@Composable
private fun Emoji(e: String, size: Dp, modifier: Modifier = Modifier) {
    // Density.toSp divides out both pixel density and the user's font scale, so the glyph keeps
    // the requested Dp size even when the system font is enlarged.
    val sp = with(LocalDensity.current) { size.toSp() }
    // lineHeight = boyutun 1.2 katı, emoji kutuda ortalanır.
    Text(e, fontSize = sp, textAlign = TextAlign.Center, lineHeight = sp * 1.2f, modifier = modifier)
}

/**
 * Draws the child's avatar in a circle of the given size, with a gradient ring when the resolved
 * frame is not null. app.rewards.frameFor and avatarFor receive the stored profile ids together
 * with the current level.
 */
@Composable
fun ChildAvatar(app: ObmetroApp, progress: JsonObject, size: Dp, bg: Color = Color.White) {
    // The level comes from XP alone, so the frame and avatar resolved below track the XP stored in
    // progress.
    val xp = progress.xp
    val level = levelFromXp(xp)
    val child = progress.child
    val frame = app.rewards.frameFor(child?.frame, level)
    // The ring width serves twice: as the border thickness and as the inner padding, so the
    // background circle starts inside the ring instead of under it.
    val ring = if (frame != null) 4.dp else 0.dp
    // For example, a frame named "Gökkuşağı" yields "Profil resmi, Gökkuşağı"; with no frame the
    // label is just "Profil resmi".
    val label = "Profil resmi" + (frame?.let { ", ${it.name}" } ?: "")
    // Modifier order matters here. The border is drawn on the full size, then padding shrinks the
    // area, and the circular background fills only what remains. For example, size 80.dp with a
    // frame leaves a 72.dp inner circle, and the image gets 80 × 0.8 − 4 = 60.dp; without a frame
    // the image gets 64.dp.
    Box(
        Modifier
            .size(size)
            .then(if (frame != null) Modifier.border(ring, frame.brush(), CircleShape) else Modifier)
            .padding(ring)
            .background(bg, CircleShape)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Avatar resmini çerçevenin içine yerleştir.
        PetImage(app.rewards.avatarFor(child?.avatar, level), size * 0.8f - ring)
    }
}

/**
 * Draws 28 falling, spinning paper rectangles that loop every three seconds, meant to sit behind
 * dialog content.
 */
@Composable
private fun Confetti(modifier: Modifier = Modifier) {
    // Sistem "animasyonlarını devre dışı bırak" seçiliyse süsü çizme (statik vaka).
    val ctx = LocalContext.current
    // Read once, inside remember, so a change to the system setting while this is on screen has no
    // effect until Confetti leaves composition and comes back.
    val animOn = remember {
        // The setting's default is 1f when it is unset; a scale of 0 means the user turned
        // animator durations off.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }
    // Returning early skips the infinite transition as well, so no frames are scheduled when
    // animations are off.
    if (!animOn) return
    // t runs linearly from 0 to 1 over 3000 ms, then jumps back to 0; each piece's position is
    // derived from it.
    val t by rememberInfiniteTransition(label = "confetti").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )
    Canvas(modifier) {
        // Pieces are placed by index, not at random, so the layout is the same on every run.
        repeat(28) { i ->
            // Döngüsel süreç: her parçanın fazı kaydırılmış, y yukarıdan aşağı 0→1 ilerliyor.
            val phase = ((t + i * 0.137f) % 1f)
            // Spreads pieces across the width in steps of 37 %, mod 100. For example, i = 3 gives
            // 111 % 100 = 11, so that piece sits at 11 % of the width.
            val x = size.width * ((i * 37) % 100) / 100f
            // Vertical position is the phase itself, so a piece falls from the top edge to the
            // bottom edge once per 3 s cycle.
            val y = size.height * phase
            // rotate kağıdı sol-üst köşesi etrafında döndürüyor.
            withTransform({ rotate(phase * 540f + i * 20f, pivot = Offset(x, y)) }) {
                // Every piece is an 8×14 dp rectangle with its top-left corner at (x, y).
                drawRect(CONFETTI[i % CONFETTI.size], Offset(x, y), Size(8.dp.toPx(), 14.dp.toPx()))
            }
        }
    }
}

// A reward row: a badge (frame ring, emoji or premium icon), then the reward's kind and name.
@Composable
private fun RewardLine(emoji: String?, frame: FrameReward?, kind: String, name: String, tint: Color) {
    // Merged semantics make the badge, kind and name read as one item to accessibility services.
    Row(
        Modifier.fillMaxWidth().background(tint, RoundedCornerShape(16.dp)).padding(12.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 44.dp box gives every badge kind the same footprint, so the text columns of all rows
        // line up.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // Badge priority: a frame ring wins, then the emoji, and the premium icon is used only
            // when both are null. For example, LevelUpHostContent passes only a frame for frame
            // rows and nothing for title rows.
            if (frame != null) {
                // The ring is empty inside; it shows the frame's gradient only.
                Box(Modifier.size(40.dp).border(5.dp, frame.brush(), CircleShape))
            } else if (emoji != null) Emoji(emoji, 32.dp) else Icon(Icons.Rounded.WorkspacePremium, null, Modifier.size(32.dp), EnergyOrange)
        }
        Spacer(Modifier.width(12.dp))
        // The kind line above the name is dimmed to 70 % so the name stands out.
        Column(verticalArrangement = Arrangement.Top) {
            Text(kind, color = Ink.copy(0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(name, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/** A team mascot: one of the earnable pets, known by its emoji. */
typealias Sidekick = Pet
/**
 * A sidekick's id is its emoji, so pets with the same emoji count as one sidekick.
 */
private val Sidekick.id: String get() = emoji

/** The whole squad, and the same keyed by id. */
private val SIDEKICKS: List<Sidekick> get() = PETS
/**
 * Being a getter, this rebuilds the map from PETS on each read. With duplicate emojis, associateBy
 * keeps the last pet.
 */
private val sidekickById: Map<String, Sidekick> get() = SIDEKICKS.associateBy { it.id }

/** A reward whose avatar is one of the pets brings that pet as its sidekick. */
private val Reward.sidekickId: String? get() = avatar?.emoji?.takeIf { it in sidekickById }
/**
 * A reward counts as "sidekick" only when its avatar emoji matches a pet; every other reward,
 * including ones with no avatar, is "level".
 */
private val Reward.kind: String get() = if (sidekickId != null) "sidekick" else "level"

/** One pet joins per level, in squad order, once the child's loyalty (the team) has started. */
private fun sidekicksForLevel(level: Int, loyaltyEverStarted: Boolean): Sidekick? =
    if (loyaltyEverStarted) SIDEKICKS.getOrNull(level - 1) else null

/** Rewards reached up to the level already celebrated. */
private fun Rewards.teamReached(seen: Int?): List<Reward> = unlockedUpTo(seen ?: 0)

/** Items that can be granted into the child's accessories. */
private fun wardrobeCatalog(): Set<String> = SIDEKICKS.mapTo(mutableSetOf()) { "sidekick:${it.id}" }
/**
 * Each accessory maps to true only when its JSON value is a primitive that reads as true; objects,
 * arrays and other primitives map to false.
 */
private val JsonObject.accessories: Map<String, Boolean>
    get() = obj("accessories").mapValues { (it.value as? JsonPrimitive)?.booleanOrNull == true }

/** Grants catalog item [key] once ([source] names who grants it); unknown or owned items change nothing. */
private fun ensureGrant(p: JsonObject, cat: Set<String>, key: String, source: String): JsonObject =
    if (key !in cat || p.accessories[key] == true) p
    else JsonObject(p + ("accessories" to JsonObject(p.obj("accessories") + (key to JsonPrimitive(true)))))

/** Paid products, and the promo code a sale would come with. */
private enum class ProductId { TEAM_PRO }
private class ProSale(val id: ProductId)
private val JsonObject.salesPromo: String? get() = str("salesPromo")

/**
 * Products the app store reports as paid. There is no billing service: the store stand-in answers
 * "unpaid", so nothing is ever unlocked by a sale here.
 */
private fun proSales(promo: String?): List<ProSale> = emptyList()

private val levelConfetti = listOf(0xFF2563EB, 0xFFF59E0B, 0xFF16A34A, 0xFF9333EA, 0xFFF472B6)

/** The mascots that celebrate a level-up — the ones actually reached. */
fun sidekicksForReward(
    reward: Reward,
    team: List<Reward>,
    loyaltyEverStarted: Boolean,
): List<Sidekick> {
    /**
     * For a sidekick reward, the mascot is returned only if that same sidekick is among the
     * reached team rewards. If it is not reached yet, the list is empty.
     */
    if (reward.kind == "sidekick") {
        // firstOrNull makes duplicates harmless: matching team rewards all carry the same id and
        // resolve to the same pet.
        val one = team.firstOrNull { it.sidekickId == reward.sidekickId }
            ?.let { sidekickById[it.sidekickId] }
        // The result holds zero or one pet, never more.
        return listOfNotNull(one)
    }
    /**
     * For a plain level reward, the pet at index level − 1 is chosen. For example, level 1 gives
     * the first pet and level 0 gives none. A level past the end of the squad also gives none, as
     * does loyaltyEverStarted being false.
     */
    val collected = sidekicksForLevel(reward.level, loyaltyEverStarted)
        ?.let { sidekickById[it.id] }
    /**
     * Again zero or one pet; a null lookup leaves the list empty.
     */
    return listOfNotNull(collected)
}

/**
 * When a level milestone is reached, greet that level in a dialog with a
 * haptic. Dismiss marks the level seen so it never repeats.
 * Renders nothing otherwise.
 */
@Composable
fun LevelUpHost(app: ObmetroApp) {
    // The lifecycle-aware collection stops reading while the screen is not at least started, and
    // resumes with the latest progress.
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val level = levelFromXp(progress.xp)
    // rewardSeen is null until a level has been marked celebrated.
    val seen = progress.rewardSeen
    val scope = rememberCoroutineScope()

    // First run: adopt the carried level silently so older learning doesn't
    // fire a backlog of celebrations.
    val hasChild = progress.child != null
    // The effect is keyed on the boolean, so it runs again only when the condition flips. The body
    // re-checks it because the effect also starts when the key is false.
    LaunchedEffect(seen == null && hasChild) {
        if (seen == null && hasChild) {
            // Inside update, the level is taken from the transform's own p, so the recorded level
            // matches the stored XP at write time rather than the value captured when this
            // composable ran.
            app.progress.update { p -> p.markRewardSeen(levelFromXp(p.xp)) }
        }
    }

    // Rewards to show come from app.rewards.fresh, given the stored seen level and the current
    // level; an empty list means there is nothing to celebrate.
    val inProgress = app.rewards.fresh(seen = seen, level = level)
    // Returning here also skips the haptic effect and the dialog. The haptic therefore first fires
    // when the dialog enters composition.
    if (inProgress.isEmpty()) return

    val haptic = LocalHapticFeedback.current
    // Keyed on level: one long-press vibration when the dialog appears, and another if the level
    // changes while it is shown.
    LaunchedEffect(level) { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }

    // The launch runs in the remembered composition scope, so the stored update is not tied to the
    // click handler's lifetime. Both the dismiss request and the button use this one lambda.
    val close: () -> Unit = { scope.launch { levelUpClose(app) } }

    // There is no local visibility flag. The dialog stays while fresh returns rewards, so a back
    // press or outside tap also goes through levelUpClose and the stored rewardSeen change.
    Dialog(onDismissRequest = { close() }) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = cardBg,
        ) { LevelUpHostContent(level, inProgress, close) }
    }
}

/**
 * Mark every milestone up to the current level seen so it never re-celebrates,
 * and grant any sidekick-milestone rewards.
 */
private suspend fun levelUpClose(app: ObmetroApp) {
    // The catalog holds "sidekick:<emoji>" for every pet; ensureGrant ignores keys outside it.
    val cat = wardrobeCatalog()
    // One update call does both the seen-marking and the grants, so they land in the stored
    // progress as a single write.
    app.progress.update { p ->
        var n = p.markRewardSeen(levelFromXp(p.xp))
        // The team is taken from the just-updated n, so rewards up to the level being marked now
        // count as reached. A null seen falls back to 0.
        val team = app.rewards.teamReached(n.rewardSeen)
        // Team Pro unlocks the full space squad regardless of level.
        if (proSales(n.salesPromo).any { it.id == ProductId.TEAM_PRO }) {
            for (m in SIDEKICKS) if (n.accessories["sidekick:${m.id}"] !== true) {
                n = ensureGrant(n, cat, "sidekick:${m.id}", "system")
            }
        }
        // Each reached sidekick reward grants its "sidekick:<emoji>" accessory. ensureGrant
        // returns the progress unchanged for keys already set to true, so closing several times
        // never duplicates a grant. The kind check guarantees sidekickId is non-null and present
        // in the catalog.
        for (r in team) if (r.kind == "sidekick") n = ensureGrant(n, cat, "sidekick:${r.sidekickId}", "master")
        // The last expression of the update lambda is the progress that gets stored.
        n
    }
}

/**
 * Lays out the celebration card: confetti behind a scrolling column with the level heading, one
 * line per reward part, and a button that closes.
 */
@Composable
private fun LevelUpHostContent(level: Int, fresh: List<Reward>, close: () -> Unit) = Box {
    // Confetti is declared first and matches the Box size, so it is drawn underneath the column
    // and covers the whole card.
    Confetti(Modifier.matchParentSize())
    // Vertical scrolling keeps the button reachable when many rewards arrive at once, for example
    // after a large XP jump.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The trophy icon is decorative, so it carries no content description.
        Icon(Icons.Rounded.EmojiEvents, null, tint = energyOrange, modifier = Modifier.size(64.dp))
        Text("Seviye $level!", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text("Yeni ödüllerin:", color = ink.copy(alpha = .75f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Each reward always yields a sticker line, and up to three more lines for an avatar,
            // a title and a frame, each shown only when that part is not null.
            fresh.forEach { r ->
                RewardLine(r.sticker.emoji, null, "Çıkartma · Seviye ${r.level}", r.sticker.name, Color(0x33FFC107))
                // Avatar rows use the emoji badge, tinted with the pastel sky background.
                r.avatar?.let { RewardLine(it.emoji, null, "Yeni avatar · Seviye ${r.level}", it.name, pastelSky) }
                // Title rows pass neither emoji nor frame, so RewardLine falls back to the premium
                // icon.
                r.title?.let { RewardLine(null, null, "Unvan · Seviye ${r.level}", it.name, pastelCream) }
                // Frame rows pass the frame itself, so the badge shows the gradient ring instead
                // of an emoji.
                r.frame?.let { RewardLine(null, it, "Çerçeve · Seviye ${r.level}", it.name, Color(0x26F57C00)) }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The button runs the same close as the dialog's dismiss request, so both paths mark the
        // level seen.
        BigButton("Harika!", onClick = { close() })
    }
}

/**
 * Heading for each section of RewardsScreen, with fixed spacing above and below.
 */
@Composable private fun SectionTitle(text: String) =
    Text(
        text,
        color = ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    )

/** Une carte récompense cliquable (Surface = forme + fond + bordure, orange si choisie). */
@Composable
private fun Pick(
    on: Boolean,
    open: Boolean,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // A selectable reward card: locked cards are disabled, and the chosen card gets an orange
    // border.
    val shape = RoundedCornerShape(18.dp)
    // enabled = open means locked cards do not react to clicks, so the onClick lambdas passed in
    // never run for locked items.
    Surface(
        onClick = onClick,
        enabled = open,
        shape = shape,
        // Pastel quand sélectionné et débloqué ; fond de carte si débloqué ; gris doux si verrouillé.
        color = when {
            // The selected colour applies only to unlocked cards; a selected but locked card keeps
            // the grey fill.
            on && open -> pastelSky
            // An unselected unlocked card uses the plain card background.
            open -> cardBg
            else -> ink.copy(alpha = .08f)
        },
        border = BorderStroke(3.dp, if (on) energyOrange else ink.copy(alpha = .08f)),
        modifier = modifier.heightIn(min = 64.dp).semantics {
            // The description replaces what would otherwise be read from the card's content, so
            // callers put the name or lock state into it.
            this.contentDescription = description
            // selected lets accessibility services announce which card is currently chosen.
            this.selected = on
        },
    ) {
        // Content is centred with 8.dp padding inside the card's minimum 64.dp height.
        Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * Lists the child's rewards: a profile card with progress toward the next reward, a sticker book,
 * and pickers for avatar, frame and title. Every pick is written through app.progress.update.
 */
@Composable
fun RewardsScreen(app: ObmetroApp, onBack: () -> Unit) {
    // Each stored change emits new progress, which recomposes the whole screen, selection states
    // included.
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Applies a change to the stored progress in the background.
    fun save(fn: (JsonObject) -> JsonObject) = scope.launch { app.progress.update(fn) }

    // Each item below is resolved from the stored id and the current level, so the screen shows
    // what app.rewards returns for the stored choice at this level.
    val r = app.rewards
    val level = levelFromXp(progress.xp)
    val child = progress.child
    val avatar = r.avatarFor(child?.avatar, level)
    val frame = r.frameFor(child?.frame, level)
    val title = r.titleFor(child?.title, level)
    // next is null once no later reward exists; the card then shows the "Efsane" message in place
    // of the progress bar.
    val next = r.next(level)
    // Grey used to paint locked emojis as silhouettes.
    val grey = Ink.copy(alpha = 0.3f)

    Column(
        Modifier
            .fillMaxSize()
            .background(SoftBg)
            .safeDrawingPadding()
            .padding(horizontal = 16.dp)
    ) {
        // The back header stays outside the scroll area, so it remains visible while the lists
        // scroll.
        BackHeader("Ödüllerim", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            // Profile card with level and progress towards the next reward
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(CardBg, RoundedCornerShape(24.dp))
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The avatar here uses the pastel sky background in place of ChildAvatar's
                    // default white.
                    ChildAvatar(app, progress, 80.dp, PastelSky)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        // A missing child shows an empty name line, kept to one line with an
                        // ellipsis.
                        Text(
                            child?.name ?: "",
                            color = Ink,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        title?.let {
                            Text(it.name, color = TrustBlue, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        // Levels at or above r.maxLevel get the " · Efsane" suffix. For example:
                        // "Seviye 7 · 340 puan".
                        Text(
                            "Seviye $level" + (if (level >= r.maxLevel) " · Efsane" else "") + " · ${progress.xp} puan",
                            color = Ink.copy(alpha = 0.75f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                if (next != null) {
                    // The bar spans only the current level's XP range, while left counts to the
                    // next reward's level, which may be several levels away.
                    val from = xpForLevel(level)
                    val to = xpForLevel(level + 1)
                    // Worked example: if the next reward is two levels up, left includes the XP of
                    // both levels, while the bar fills only across the first.
                    val left = xpForLevel(next.level) - progress.xp
                    Text(
                        "Sonraki ödül: ${next.sticker.emoji} ${next.sticker.name} · Seviye ${next.level}",
                        color = Ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Worked example: from = 100, to = 250 and xp = 175 give 75 / 150 = 0.5.
                    // coerceAtLeast(1) keeps the divisor non-zero if two levels need the same XP,
                    // and coerceIn clamps XP outside the range.
                    LinearProgressIndicator(
                        progress = { ((progress.xp - from).toFloat() / (to - from).coerceAtLeast(1)).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(10.dp),
                        color = EnergyOrange,
                        trackColor = Ink.copy(alpha = 0.12f),
                        strokeCap = StrokeCap.Round,
                        drawStopIndicator = {},
                    )
                    // left can be 0 or negative if the XP already reaches the next reward's level
                    // but that reward still counts as next.
                    Text(
                        "Sonraki ödüle $left puan kaldı.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Ink.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Text("Efsane oldun! Tüm ödüller açıldı.", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
            }

            // The counter shows rewards unlocked up to the current level over all rewards. For
            // example, "3/12".
            SectionTitle("Çıkartma defteri · ${r.unlockedUpTo(level).size}/${r.rewards.size}")
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The grid has four cells per row; the last row is padded below so its cells keep
                // the same width.
                r.rewards.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { reward ->
                            val open = reward.level <= level
                            val shape = RoundedCornerShape(18.dp)
                            val bg = if (open) Color(0x33FFC107) else Ink.copy(alpha = 0.08f)
                            Surface(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 92.dp)
                                    .semantics(mergeDescendants = true) {
                                        // Merged semantics make each cell read as a single phrase:
                                        // the sticker name when open, or the level needed when
                                        // locked.
                                        contentDescription =
                                            if (open) "${reward.sticker.name}, açıldı" else "Kilitli, seviye ${reward.level}"
                                    },
                                shape = shape,
                                color = bg,
                            ) {
                                Column(
                                    Modifier.padding(6.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Locked stickers still show their shape, painted grey through
                                    // silhouette.
                                    Emoji(reward.sticker.emoji, 34.dp, if (open) Modifier else Modifier.silhouette(grey))
                                    Text(
                                        if (open) reward.sticker.name else "Kilitli · Seviye ${reward.level}",
                                        color = Ink.copy(alpha = if (open) 1f else 0.75f),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        lineHeight = 14.sp,
                                    )
                                }
                            }
                        }
                        // Pad the last row so cells keep their width
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            SectionTitle("Avatarım")
            // Base avatars unlock at level 1 and use the emoji itself as their name. Reward
            // avatars unlock at their reward's level. Base avatars come first in the grid.
            val avatars = r.baseAvatars.map { Triple(it, it, 1) } +
                r.rewards.mapNotNull { reward -> reward.avatar?.let { Triple(it.emoji, it.name, reward.level) } }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                avatars.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each cell destructures (emoji, name, unlock level).
                        row.forEach { (emoji, name, unlock) ->
                            val open = unlock <= level
                            // Selection compares against the resolved avatar, not the stored id,
                            // so the cell app.rewards falls back to is the one highlighted.
                            Pick(
                                on = avatar == emoji,
                                open = open,
                                description = if (open) {
                                    "Avatar " + (petOf(emoji).takeIf { it.emoji == emoji }?.name ?: name)
                                } else {
                                    "Avatar kilitli, seviye $unlock"
                                },
                                onClick = { if (child != null) save { it.setProfile(child.name, emoji) } },
                                modifier = Modifier.weight(1f),
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Open avatars use PetImage at 44.dp; locked ones show the
                                    // emoji as a grey silhouette at 40.dp, with the required level
                                    // underneath.
                                    if (open) PetImage(emoji, 44.dp) else Emoji(emoji, 40.dp, Modifier.silhouette(grey))
                                    if (!open) {
                                        Text(
                                            "Sv $unlock",
                                            color = Ink.copy(alpha = 0.75f),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                            }
                        }
                        // Pads the last avatar row to four cells so widths match the rows above.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            SectionTitle("Çerçevem")
            // Frames pair each frame reward with its unlock level, in the same order as r.rewards.
            val frames = r.rewards.mapNotNull { reward -> reward.frame?.let { it to reward.level } }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The first cell removes the frame
                (listOf<Pair<FrameReward?, Int>>(null to 1) + frames).chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The leading (null, 1) cell is always open and stands for "no frame".
                        row.forEach { (item, unlock) ->
                            val open = unlock <= level
                            // With no frame equipped, both ids are null, so the "Çerçevesiz" cell
                            // shows as selected.
                            Pick(
                                on = frame?.id == item?.id,
                                open = open,
                                description = when {
                                    // The null item is checked first, so the "no frame" cell never
                                    // gets a lock label.
                                    item == null -> "Çerçevesiz"
                                    !open -> item.name + ", kilitli, seviye " + unlock
                                    else -> item.name
                                },
                                onClick = { save { it.equip("frame", item?.id) } },
                                modifier = Modifier.weight(1f),
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Each frame cell shows the current avatar emoji, with the
                                    // frame's name or lock label beneath.
                                    Emoji(avatar, 34.dp, Modifier)
                                    Text(
                                        if (item == null) "Çerçevesiz" else if (open) item.name else "Kilitli · Seviye $unlock",
                                        color = Ink.copy(alpha = if (open) 1f else 0.75f),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                        // Frame rows hold three cells, so the last row is padded up to three.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            SectionTitle("Unvanım")
            // Titles pair each title reward with its unlock level; equipping "title" with a null
            // id removes the title.
            val titles = r.rewards.mapNotNull { reward -> reward.title?.let { it to reward.level } }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The first cell removes the title
                (listOf<Pair<TitleReward?, Int>>(null to 1) + titles).chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { (item, unlock) ->
                            val open = unlock <= level
                            // Same selection rule as frames: both ids null selects the "Unvansız"
                            // cell.
                            Pick(
                                on = title?.id == item?.id,
                                open = open,
                                description = when {
                                    // As with frames, the null item is checked first so the "no
                                    // title" cell is never shown as locked.
                                    item == null -> "Unvansız"
                                    !open -> item.name + ", kilitli, seviye " + unlock
                                    else -> item.name
                                },
                                onClick = { save { it.equip("title", item?.id) } },
                                modifier = Modifier.weight(1f),
                            ) {
                                // Title cells show text only, in a larger font since there is no
                                // picture.
                                Text(
                                    if (item == null) "Unvansız" else if (open) item.name else "Kilitli · Seviye $unlock",
                                    color = Ink.copy(alpha = if (open) 1f else 0.75f),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // Title rows hold two cells, so the last row is padded up to two.
                        repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

// Applies the change to the stored progress in the background.
private fun save(scope: CoroutineScope, app: ObmetroApp, fn: (JsonObject) -> JsonObject): Job =
    scope.launch { app.progress.update(fn) }

// Share of the way from the current level's XP to the next one, kept within 0..1.
private fun levelFraction(from: Long, to: Long, progress: State<JsonObject>): Float =
    ((progress.value.xp - from).toFloat() / (to - from)).coerceIn(0f, 1f)

@Composable
private fun AvatarBadge(frame: FrameReward?, open: Boolean, lv: Int, avatar: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .then(
                        if (frame != null) {
                            Modifier.border(5.dp, frame.brush(), CircleShape)
                        } else {
                            Modifier.border(1.dp, ink.copy(alpha = .25f), CircleShape)
                        },
                    )
                    .padding(5.dp),
            contentAlignment = Alignment.Center,
        ) { PetImage(avatar, 30.dp) }
        Text(
            if (frame == null) {
                "Çerçevesiz"
            } else if (open) {
                frame.name
            } else {
                "Kilitli · Seviye $lv"
            },
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}
