package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.child
import app.obmetro.data.equip
import app.obmetro.data.levelFromXp
import app.obmetro.data.setProfile
import app.obmetro.data.xp
import app.obmetro.data.xpForLevel
import app.obmetro.domain.FrameReward
import app.obmetro.domain.TitleReward
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun RewardsScreen(app: ObmetroApp, onBack: () -> Unit) {
    // Collection pauses while the screen is below STARTED, and it resumes with the latest stored
    // progress.
    val progress by app.progress.state.collectAsStateWithLifecycle()
    // Saves run in this screen's scope, so an update still pending when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()

    // Applies a change to the stored progress in the background.
    fun save(fn: (JsonObject) -> JsonObject) = scope.launch { app.progress.update(fn) }

    val r = app.rewards
    // The level is derived from xp on every recomposition, so it changes as soon as xp changes.
    val level = levelFromXp(progress.xp)
    val child = progress.child
    val avatar = r.avatarFor(child?.avatar, level)
    val frame = r.frameFor(child?.frame, level)
    val title = r.titleFor(child?.title, level)
    val next = r.next(level)
    // Tint for locked silhouettes, so a locked item's shape shows but its content does not.
    val grey = Ink.copy(alpha = 0.3f)

    Column(
        Modifier
            .fillMaxSize()
            .background(SoftBg)
            .safeDrawingPadding()
            .padding(horizontal = 16.dp)
    ) {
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
                    ChildAvatar(app, progress, 80.dp, PastelSky)
                    Spacer(Modifier.width(14.dp))
                    Column {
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
                        // " · Efsane" is added once the level reaches or passes maxLevel.
                        Text(
                            "Seviye $level" + (if (level >= r.maxLevel) " · Efsane" else "") + " · ${progress.xp} puan",
                            color = Ink.copy(alpha = 0.75f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // A null next means no reward lies above the current level, so the bar is replaced
                // by the all-unlocked message.
                if (next != null) {
                    val from = xpForLevel(level)
                    val to = xpForLevel(level + 1)
                    // Counts points to the reward's level, which can be several levels away.
                    // Example: next.level needs 400 and xp is 175, so 225 points are left.
                    val left = xpForLevel(next.level) - progress.xp
                    Text(
                        "Sonraki ödül: ${next.sticker.emoji} ${next.sticker.name} · Seviye ${next.level}",
                        color = Ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The bar fills towards the next level, not the next reward, so it can be full
                    // while left is still above zero. The divisor is kept at least 1 so two equal
                    // thresholds cannot divide by zero, and the result is clamped to 0..1.
                    // Example: from = 100, to = 250, xp = 175 gives 75 / 150 = 0.5.
                    LinearProgressIndicator(
                        progress = { ((progress.xp - from).toFloat() / (to - from).coerceAtLeast(1)).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(10.dp),
                        color = EnergyOrange,
                        trackColor = Ink.copy(alpha = 0.12f),
                        strokeCap = StrokeCap.Round,
                        drawStopIndicator = {},
                    )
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

            // Shows the count unlocked at the current level against the total number of rewards.
            SectionTitle("Çıkartma defteri · ${r.unlockedUpTo(level).size}/${r.rewards.size}")
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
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
                                        // The cell's children are merged so a screen reader reads
                                        // one label per cell. Locked stickers are announced by
                                        // level only, without their name.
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
                                    // Locked stickers are drawn as a grey silhouette so the emoji
                                    // is not revealed.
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
            // Base avatars use the emoji itself as their name and unlock at level 1. Reward
            // avatars carry the level of the reward that grants them.
            val avatars = r.baseAvatars.map { Triple(it, it, 1) } +
                r.rewards.mapNotNull { reward -> reward.avatar?.let { Triple(it.emoji, it.name, reward.level) } }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                avatars.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { (emoji, name, unlock) ->
                            val open = unlock <= level
                            // The spoken label prefers the pet name from petOf, but only when that
                            // pet's emoji is this exact emoji. Otherwise it falls back to the name
                            // from the list.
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
                                    // Open avatars use the pet image, and locked ones fall back to
                                    // a silhouetted emoji with their unlock level below.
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
                        // The last row is padded with spacers so partial rows keep the same cell
                        // width as full rows.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            SectionTitle("Çerçevem")
            val frames = r.rewards.mapNotNull { reward -> reward.frame?.let { it to reward.level } }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The first cell removes the frame
                (listOf<Pair<FrameReward?, Int>>(null to 1) + frames).chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { (item, unlock) ->
                            val open = unlock <= level
                            // The no-frame cell has a null item, so it is selected when the
                            // current frame is also null, because both ids are then null.
                            Pick(
                                on = frame?.id == item?.id,
                                open = open,
                                description = when {
                                    item == null -> "Çerçevesiz"
                                    !open -> item.name + ", kilitli, seviye " + unlock
                                    else -> item.name
                                },
                                onClick = { save { it.equip("frame", item?.id) } },
                                modifier = Modifier.weight(1f),
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Every frame cell previews the currently chosen avatar.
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
                        // Three columns here, so up to two spacers pad the last row.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            SectionTitle("Unvanım")
            val titles = r.rewards.mapNotNull { reward -> reward.title?.let { it to reward.level } }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The first cell removes the title
                (listOf<Pair<TitleReward?, Int>>(null to 1) + titles).chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { (item, unlock) ->
                            val open = unlock <= level
                            Pick(
                                on = title?.id == item?.id,
                                open = open,
                                description = when {
                                    item == null -> "Unvansız"
                                    !open -> item.name + ", kilitli, seviye " + unlock
                                    else -> item.name
                                },
                                onClick = { save { it.equip("title", item?.id) } },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    if (item == null) "Unvansız" else if (open) item.name else "Kilitli · Seviye $unlock",
                                    color = Ink.copy(alpha = if (open) 1f else 0.75f),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // Two columns here, so at most one spacer pads the last row.
                        repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
