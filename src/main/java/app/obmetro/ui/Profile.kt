/*
 * Renders the student's Achievements and Profile tabs. Both collect the progress store as
 * lifecycle-aware state, so any change to it recomposes the screen. The Profile tab also collects
 * session state for the account type and the chosen theme. Achievements derives the current level,
 * the progress toward the next level, daily bars scaled against the week's busiest day and a
 * three-column badge grid. Profile shows the child card and passes navigation to the caller
 * through onRewards and onParent. Sign-out and theme changes run as coroutines in the
 * composition's scope, so they do not block the click handler.
 */
package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Backpack
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Grade
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MilitaryTech
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.SportsScore
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.obmetro.ObmetroApp
import app.obmetro.data.badges
import app.obmetro.data.child
import app.obmetro.data.totals
import app.obmetro.data.xp
import app.obmetro.data.isStudent
import app.obmetro.data.lastWeek
import app.obmetro.data.levelFromXp
import app.obmetro.data.testStreak
import app.obmetro.data.xpForLevel

import java.time.format.TextStyle
import java.util.Locale

import kotlinx.coroutines.launch

// Rozet kimliğine göre simge; tanınmayan kimlikte hedef simgesi.
private fun badgeIcon(id: String): ImageVector = when (id) {
    "explorer" -> Icons.Rounded.Explore
    "streak5" -> Icons.Rounded.LocalFireDepartment
    "exam90" -> Icons.Rounded.Grade
    "cleared10" -> Icons.Rounded.Replay
    "level5" -> Icons.Rounded.MilitaryTech
    "reader" -> Icons.Rounded.Headphones
    "xp1000" -> Icons.Rounded.Diamond
    "xp5000" -> Icons.Rounded.RocketLaunch
    "games50" -> Icons.Rounded.SportsEsports
    "day3" -> Icons.Rounded.CalendarMonth
    "day7" -> Icons.Rounded.AutoAwesome
    "lesson1" -> Icons.Rounded.Backpack
    "level10" -> Icons.Rounded.WorkspacePremium
    "cards" -> Icons.Rounded.Style
    "day30" -> Icons.Rounded.NightsStay
    "exam1" -> Icons.Rounded.Quiz
    "exam5" -> Icons.Rounded.School
    "first" -> Icons.Rounded.Flag
    "xp100" -> Icons.Rounded.Star
    "xp500" -> Icons.Rounded.EmojiEvents
    "subjects4" -> Icons.Rounded.Palette
    "perfect1" -> Icons.Rounded.Verified
    "cards25" -> Icons.Rounded.Translate
    "math100" -> Icons.Rounded.Calculate
    "reader3" -> Icons.Rounded.AutoStories
    "correct100" -> Icons.Rounded.TaskAlt
    "correct1000" -> Icons.Rounded.Psychology
    "endings5" -> Icons.Rounded.SportsScore
    "streak10" -> Icons.Rounded.Bolt
    "lesson10" -> Icons.Rounded.Map
    else -> Icons.Rounded.GpsFixed
}

/**
 * Places a heading and then calls content directly, with no container of its own, so the content
 * is laid out by the caller's Column like any other child. Each section therefore needs its own
 * Surface or Row if it wants a framed look.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Text(title, Modifier.padding(top = 18.dp, bottom = 8.dp), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
    content()
}

/**
 * The RowScope receiver is needed for weight(1f), so two cards in one Row split the width equally.
 * The subject look supplies the colours, while its icon is swapped for the caller's through copy.
 */
@Composable
private fun RowScope.StatCard(icon: ImageVector, value: String, label: String, look: Look) {
    Surface(
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(20.dp),
        color = CardBg, shadowElevation = 1.dp
    ) {
        // The card has no fixed height, so it grows with its text. The Row's Top alignment keeps a
        // pair of cards with unequal heights lined up at their top edges.
        Column(Modifier.padding(14.dp)) {
            IconBadge(look.copy(icon = icon), 38.dp)
            Spacer(Modifier.height(8.dp))
            Text(value, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(label, color = Ink.copy(alpha = .62f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Integer division truncates at every step, and hours appear only from 3600 seconds. For example,
 * 59 gives "0 dk", 3599 gives "59 dk", and 3725 gives 3725/3600 = 1 hour plus 125/60 = 2 minutes,
 * so "1 sa 2 dk".
 */
private fun minutes(seconds: Long): String =
    if (seconds < 3600L) "${seconds / 60L} dk" else "${seconds / 3600L} sa ${seconds % 3600L / 60L} dk"

// Öğrenci başarıları: seviye, istatistikler, haftalık grafik ve rozetler.
@Composable
fun AchievementsTab(app: ObmetroApp) {
    // Collection stops while the lifecycle is below STARTED and resumes afterwards. Every value
    // derived below is recomputed on each new store emission.
    val store by app.progress.state.collectAsStateWithLifecycle()
    val t = store.totals
    // The level comes from total XP, and the floors are the XP thresholds of this level and the
    // next one. Both the label and the progress bar depend on these two floors.
    val xpLevel = levelFromXp(store.xp)
    val curFloor = xpForLevel(xpLevel)
    val nextFloor = xpForLevel(xpLevel + 1)
    // Each entry pairs a date with the seconds spent on that day, and the week chart renders them
    // in list order.
    val week = store.lastWeek()
    // The week must not be empty, because maxOf throws on an empty list. The 60-second floor keeps
    // the divisor positive when every day is zero, and it stops a day of a few seconds from
    // drawing a full-height bar. For example, if every day is 0, the divisor is 60 and each ratio
    // becomes 0.
    val maxSeconds = (week.maxOf { it.second }).coerceAtLeast(60L)
    // The badge list is used twice: once for the earned/total count in the heading and once as the
    // source of the grid cells.
    val badgeList = store.badges()

    Column(
        Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 20.dp)
    ) {
        Text("Başarılar", Modifier.padding(top = 14.dp, bottom = 12.dp), color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black)

        // Seviye kartı — turuncu gradient.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Brush.linearGradient(listOf(Color(0xFFFFB300), Color(0xFFE65100))))
                .padding(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.MilitaryTech, null, tint = Color.White, modifier = Modifier.size(44.dp))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("Seviye $xpLevel", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    // The text shows the next level's XP threshold, not the XP still missing. For
                    // example, with 160 XP and a next floor of 250, it reads "160 puan · sonraki
                    // seviye 250".
                    Text("${store.xp} puan · sonraki seviye $nextFloor", color = Color.White.copy(alpha = .92f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The fill is the share of the current level already covered. For example, with
            // curFloor 100, nextFloor 250 and 160 XP, the fill is 60/150 = 0.4. It relies on
            // nextFloor being greater than curFloor. The empty drawStopIndicator removes the dot
            // at the end of the track.
            LinearProgressIndicator(
                progress = { (store.xp - curFloor).toFloat() / (nextFloor - curFloor) },
                modifier = Modifier.fillMaxWidth().height(9.dp),
                color = Color.White, trackColor = Color.White.copy(alpha = .30f), strokeCap = StrokeCap.Round,
                drawStopIndicator = {}
            )
        }

        Spacer(Modifier.height(12.dp))
        // The four stats are laid out as two rows of two cards, and each row's spacing matches the
        // 12 dp gap above it.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatCard(Icons.Rounded.TaskAlt, "${t.correct}", "Doğru cevap", lookOf("hayat"))
            // The accuracy value is printed with a leading percent sign, following the Turkish
            // "%80" style.
            StatCard(Icons.Rounded.GpsFixed, "%${t.accuracy}", "Başarı oranı", lookOf("ingilizce"))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatCard(Icons.Rounded.Timer, minutes(t.seconds), "Toplam süre", lookOf("matematik"))
            // The current streak goes in the value line and the best streak in the label, so one
            // card shows both numbers from testStreak().
            StatCard(Icons.Rounded.LocalFireDepartment, "${store.testStreak().count} gün", "En iyi: ${store.testStreak().best} gün", lookOf("trafik"))
        }

        Section("Bu hafta") {
            Surface(shape = RoundedCornerShape(24.dp), color = CardBg, shadowElevation = 1.dp) {
                // The fixed 150 dp height minus the padding is the full height the day columns
                // divide. Tall bars therefore never push the section's height.
                Row(
                    Modifier.fillMaxWidth().height(150.dp).padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    week.forEach { (date, seconds) ->
                        Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The weighted Box takes all the height left above the day label and
                            // anchors its bar at the bottom, so bars grow upward from a shared
                            // baseline.
                            Box(Modifier.weight(1f), contentAlignment = Alignment.BottomCenter) {
                                // The ratio is clamped to between 4% and 100% of the bar area, so
                                // empty days still show a small stub. For example, with a
                                // maxSeconds of 1200, 300 seconds gives 0.25 and 0 seconds gives
                                // 0.04.
                                val ratio = (seconds.toFloat() / maxSeconds).coerceIn(0.04f, 1f)
                                // Days with no time are drawn in a faint ink colour instead of
                                // blue. Because of the 0.04 floor, the difference between a zero
                                // day and a very short day is shown by colour alone.
                                Box(
                                    Modifier.width(18.dp).fillMaxHeight(ratio)
                                        .background(if (seconds > 0) TrustBlue else Ink.copy(alpha = .10f), RoundedCornerShape(9.dp))
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            // The short weekday name is taken from the "tr" locale tag whatever
                            // the device language is, so the labels always match the Turkish UI.
                            Text(
                                date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.forLanguageTag("tr")),
                                color = Ink.copy(alpha = .6f), fontSize = 12.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        // This counts only badges with earned set, and the heading reads earned over the total
        // list size, for example "Rozetler · 4/30".
        val earned = badgeList.count { it.earned }
        Section("Rozetler · $earned/${badgeList.size}") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list is cut into rows of three, and the last row can hold one or two badges.
                // rowIndex is kept so each cell can work out its position in the full list.
                badgeList.chunked(3).forEachIndexed { rowIndex, row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEachIndexed { col, badge ->
                            Surface(
                                modifier = Modifier.weight(1f).heightIn(min = 138.dp),
                                shape = RoundedCornerShape(20.dp),
                                color = CardBg, shadowElevation = 1.dp
                            ) {
                                Box {
                                    Column(
                                        Modifier.fillMaxWidth().padding(10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // rowIndex * 3 + col is the badge's position in the full
                                        // list, so colours cycle through the six looks in list
                                        // order. For example, the badge at row 2, column 1 is
                                        // number 7, and 7 % 6 = 1 picks "fen". The icon still
                                        // comes from the badge id.
                                        val look = BADGE_LOOKS[(rowIndex * 3 + col) % BADGE_LOOKS.size].copy(icon = badgeIcon(badge.id))
                                        // Unearned badges keep their colours but are dimmed to 28%
                                        // opacity, so locked and earned badges can be told apart
                                        // without changing layout.
                                        IconBadge(
                                            look,
                                            48.dp,
                                            modifier = Modifier.alpha(if (badge.earned) 1f else 0.28f)
                                        )
                                        Spacer(Modifier.height(6.dp))
                                        Text(badge.label, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = 16.sp)
                                        Text(badge.hint, color = Ink.copy(alpha = .58f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 14.sp)
                                    }
                                    // The premium mark is placed in the Box's top-end corner above
                                    // the Column, so it overlaps the card without moving the
                                    // centred content.
                                    if (badge.premium) {
                                        Icon(
                                            Icons.Rounded.WorkspacePremium, "Premium",
                                            tint = EnergyOrange,
                                            modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(18.dp)
                                        )
                                    }
                                }
                            }
                        }
                        // Weighted spacers fill the empty slots in a short last row, so its cards
                        // keep the same width as those in full rows. For example, a row of one
                        // badge gets two spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

// Rozet kartlarının renkleri bu ders görünümleri arasında sırayla döner.
private val BADGE_LOOKS = listOf("trafik", "fen", "matematik", "ingilizce", "hayat", "sosyal").map { lookOf(it) }

// Profil sekmesi: çocuk kartı, ödüller, ebeveyn alanı / çıkış, ders dili ve tema.
@Composable
fun ProfileTab(app: ObmetroApp, onParent: () -> Unit, onRewards: () -> Unit) {
    val store by app.progress.state.collectAsStateWithLifecycle()
    // The session can be null, so every read below goes through s?. and falls back to a default.
    val s by app.session.state.collectAsStateWithLifecycle()
    val child = store.child
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Sürüm numarasını paketten oku.
    val version = remember {
        // remember has no keys, so the package version is read once when ProfileTab enters the
        // composition and is reused on later recompositions.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }
    val level = levelFromXp(store.xp)
    // Plain remember holds this flag, and it is set only by the student sign-out card.
    var askOut by remember { mutableStateOf(false) }
    if (askOut) {
        // Confirming clears the flag before launching signOutSession, so the dialog closes at once
        // while the sign-out runs. The coroutine belongs to this composable's scope and is
        // cancelled if the tab leaves the composition. Dismissing or tapping outside only clears
        // the flag.
        AlertDialog(
            onDismissRequest = { askOut = false },
            confirmButton = {
                TextButton(onClick = {
                    askOut = false
                    scope.launch { signOutSession(app) }
                }) { Text("Çık") }
            },
            dismissButton = { TextButton(onClick = { askOut = false }) { Text("Vazgeç") } },
            title = { Text("Öğrenciden çık") },
            text = { Text("Öğrenci hesabından çıkılsın mı?") }
        )
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 20.dp)
    ) {
        Text("Profil", Modifier.padding(top = 14.dp, bottom = 12.dp), color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black)

        // Öğrenci kartı: mavi gradient, avatar + isim + unvan + seviye.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF42A5F5), DeepBlue)))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar gets the app and the whole store rather than just the child, so it can
            // work out what to draw itself.
            ChildAvatar(app, store, 104.dp)
            Spacer(Modifier.height(10.dp))
            // With no child in the store, the name line renders empty, and a single line with an
            // ellipsis keeps long names from wrapping.
            Text(child?.name ?: "", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The rewards catalogue is given the child's chosen title together with the current
            // level. When it returns null, no title line is drawn and the card gets shorter.
            app.rewards.titleFor(child?.title, level)?.let {
                Text(it.name, color = SunnyYellow, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text("Seviye $level · ${store.xp} puan", color = Color.White.copy(alpha = .92f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        // Ödüller ekranına geçiş.
        Spacer(Modifier.height(14.dp))
        // The clickable Surface only calls onRewards, leaving navigation to the caller.
        Surface(
            onClick = onRewards,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = CardBg,
            shadowElevation = 1.dp
        ) {
            Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.EmojiEvents, null, tint = EnergyOrange, modifier = Modifier.size(26.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Ödüller", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Unvan ve avatar aç", color = Ink.copy(alpha = 0.55f), fontSize = 12.sp)
                }
                Icon(Icons.Rounded.ChevronRight, null, tint = Ink.copy(alpha = 0.4f), modifier = Modifier.size(22.dp))
            }
        }

        // Öğrenci hesabında çıkış onayı, değilse ebeveyn alanı.
        Spacer(Modifier.height(12.dp))
        // isStudent is called on a nullable account, because both s and account may be null here.
        // Its result alone picks the branch. Student accounts get a sign-out card that opens the
        // confirmation dialog instead of signing out straight away, and all other cases get the
        // parent area card.
        if (s?.account.isStudent()) {
            Surface(
                onClick = { askOut = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = CardBg,
                shadowElevation = 1.dp
            ) {
                Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Rounded.Logout, null, tint = Color(0xFFC0392B), modifier = Modifier.size(24.dp))
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Öğrenciden çık", color = Color(0xFFC0392B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Ebeveyn alanına geç", color = Ink.copy(alpha = 0.55f), fontSize = 12.sp)
                    }
                    Icon(Icons.Rounded.ChevronRight, null, tint = Ink.copy(alpha = 0.4f), modifier = Modifier.size(22.dp))
                }
            }
        } else {
            // This branch opens the parent area through the caller's onParent callback and does
            // not change local state.
            Surface(
                onClick = onParent,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = CardBg,
                shadowElevation = 1.dp
            ) {
                Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Shield, null, tint = TrustBlue, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Ebeveyn alanı", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Ebeveyn bilgileri, ilerleme, ayarlar, abonelik", color = Ink.copy(alpha = 0.55f), fontSize = 12.sp)
                    }
                    Icon(Icons.Rounded.ChevronRight, null, tint = Ink.copy(alpha = 0.4f), modifier = Modifier.size(22.dp))
                }
            }
        }

        // Ders dili seçici.
        Section("Ders dili") { LangPicker(app) }

        // Tema — 3 segmentli seçici.
        Section("Görünüm") {
            Row(
                Modifier.fillMaxWidth().background(CardBg, RoundedCornerShape(18.dp)).padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Each pair maps a stored theme key to its label. When the session is null or has
                // no theme, "system" counts as selected. A tap only launches setProfileTheme, and
                // the highlight moves once the session state emits the new theme, because active
                // is worked out from s.theme. The RadioButton role tells accessibility services
                // that the three segments act as a single choice.
                listOf("system" to "Sistem", "light" to "Açık", "dark" to "Koyu").forEach { (k, label) ->
                    val theme = s?.theme ?: "system"
                    val active = theme == k
                    Box(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (active) TrustBlue else Color.Transparent)
                            .clickable(role = Role.RadioButton) { scope.launch { setProfileTheme(app, k) } }
                            .heightIn(min = 46.dp),
                        contentAlignment = Alignment.Center
                    ) { Text(label, color = if (active) Color.White else Ink, fontWeight = FontWeight.ExtraBold) }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        // The version string read above is shown after the app name, centred under the settings.
        Text(
            "ObmeTro $version",
            modifier = Modifier.fillMaxWidth(),
            color = Ink.copy(alpha = .55f),
            fontSize = 13.sp, textAlign = TextAlign.Center
        )
    }
}
