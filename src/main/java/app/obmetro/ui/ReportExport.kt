/*
 * Lets the user pick a date range for a child's progress, preview that range's numbers, and then
 * save or share the report as a PDF. ReportExportEntry shows a tappable card that opens
 * ReportExportSheet. The sheet turns either a quick option or the custom picker's selection into a
 * ReportRange and recomputes the preview off the main thread whenever the range or progress
 * changes. It then hands the range to runExport, which shares a single busy state with the sheet
 * so only one export runs at a time. runExport tries the server PDF before a locally built one,
 * then either launches a share intent or offers to open the saved file through openPdf.
 */
package app.obmetro.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import app.obmetro.data.ReportPreview
import app.obmetro.data.ReportRange
import app.obmetro.data.downloadReportPdf
import app.obmetro.data.saveReportPdf
import app.obmetro.data.shareIntent
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * PDF raporu dışa aktarma girişi ve seçim alt sayfası.
 *
 *  - Önizleme aralık değiştikçe arka planda hesaplanır.
 *  - PDF yalnızca "PDF'i kaydet"/"Paylaş" basıldığında hazırlanır.
 */
private val TR: Locale = Locale.forLanguageTag("tr-TR")
/**
 * Day without zero padding, abbreviated month name in Turkish, and four-digit year; used for both
 * ends of the preview title.
 */
private val DATE_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", TR)

/**
 * Maps a quick option to an inclusive range that never ends after today; returns null only for
 * Custom, whose range comes from the picker instead.
 */
private fun rangeOf(q: Quick, today: LocalDate): ReportRange? = when (q) {
    Quick.ThisWeek -> {
        // previousOrSame keeps today when it is already Monday, so ThisWeek on a Monday is a
        // one-day range; on a Thursday it spans Monday to Thursday, four days.
        val mon = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        ReportRange(mon, today)
    }
    Quick.LastWeek -> {
        // The Monday one week before this week's Monday; plusDays(6) ends on that week's Sunday,
        // so LastWeek is always a full seven days whatever today's weekday is.
        val mon = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1)
        ReportRange(mon, mon.plusDays(6))
    }
    // minusDays(29) plus today itself gives exactly 30 days, counting both ends.
    Quick.Last30 -> ReportRange(today.minusDays(29), today)
    Quick.Custom -> null // kullanıcı tarih seçici ile belirleyecek
}

/**
 * Builds the preview card title, with an en dash between the two formatted ends.
 */
private fun fmt(r: ReportRange): String = "${r.from.format(DATE_FMT)} – ${r.to.format(DATE_FMT)}"

/** Çocuk başlığı içinde "PDF Raporu" satırı + seçim alt sayfası. */
@Composable
fun ReportExportEntry(app: ObmetroApp, progress: JsonObject, childName: String) {
    // rememberSaveable keeps the sheet open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }

    // The whole card is the click target; clipping before clickable keeps the ripple inside the
    // rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClickLabel = "PDF raporu hazırla", role = Role.Button) { open = true },
        shape = RoundedCornerShape(20.dp),
        color = cardBg,
        shadowElevation = 1.dp,
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // contentDescription is null because the text beside the icon already states the
            // action.
            Icon(Icons.Rounded.PictureAsPdf, contentDescription = null, tint = trustBlue, modifier = Modifier.size(22.dp))
            Column(Modifier.weight(1f)) {
                Text("PDF Raporu hazırla", color = ink, fontWeight = FontWeight.Black, fontSize = 15.sp)
                Text(
                    "Bir aralık seç, raporu kaydet veya paylaş",
                    color = ink.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
            }
            Text("›", color = ink.copy(alpha = 0.45f), fontWeight = FontWeight.Black, fontSize = 18.sp)
        }
    }

    // The sheet exists only while open is true; onClose resets the flag, so dismissing removes the
    // sheet together with all state it remembered.
    if (open) {
        ReportExportSheet(app = app, progress = progress, childName = childName, onClose = { open = false })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportExportSheet(app: ObmetroApp, progress: JsonObject, childName: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // This scope is tied to the sheet's composition, so export coroutines launched from it are
    // cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // today is fixed when the sheet first composes, so the quick ranges do not shift if the clock
    // passes midnight while the sheet is open.
    val today = remember { LocalDate.now() }

    var quick by rememberSaveable { mutableStateOf(Quick.ThisWeek) }
    // Plain remember, refilled by CustomRange's LaunchedEffect each time the picker reports its
    // selection.
    var custom by remember { mutableStateOf<ReportRange?>(null) }
    // range is null only when Custom is chosen and the picker has no complete start and end yet;
    // that null disables export and shows the placeholder text in PreviewCard.
    val range = if (quick == Quick.Custom) custom else rangeOf(quick, today)

    // "save" / "share" çalışıyorsa o buton "Hazırlanıyor…" olur, her ikisi de kilitlenir.
    val busyState = remember { mutableStateOf<String?>(null) }
    // The MutableState itself is passed to runExport so its coroutine can clear it later; busy is
    // a delegated view of the same state for reading in the UI.
    var busy by busyState
    val snack = remember { SnackbarHostState() }

    // Aralık değişince önizlemeyi yeniden hesapla.
    val preview by produceState<Result<ReportPreview>?>(null, range, progress) {
        // Resetting to null first makes PreviewCard show its spinner while the new range loads,
        // instead of the previous range's numbers.
        value = null
        // With no range the value stays null; PreviewCard checks range before result, so no
        // spinner appears in that case.
        val r = range ?: return@produceState
        // The value is a Result, so a failed preview arrives as a failure value rather than an
        // exception; Dispatchers.Default keeps the work off the main thread.
        value = withContext(Dispatchers.Default) { loadReportPreview(app, progress, r) }
    }

    // skipPartiallyExpanded opens the sheet straight to full height, so the picker and buttons are
    // not left behind a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = softBg) {
        // The Box lets the SnackbarHost overlay the bottom of the scrolling column.
        Box(Modifier.fillMaxHeight(0.92f)) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Raporu PDF olarak al", color = ink, fontWeight = FontWeight.Black, fontSize = 20.sp)
                Text(
                    if (childName.isBlank()) "Aralığı seçin, önizleyin, kaydedin veya paylaşın." else "$childName için aralığı seçin, önizleyin, kaydedin veya paylaşın.",
                    color = ink.copy(alpha = 0.65f), fontSize = 14.sp,
                )

                // Zaman aralığı
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // chunked(2) lays the quick options out two per row; weight(1f) splits each
                    // row evenly, so a row holding a single option would take the full width.
                    Quick.entries.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { q ->
                                FilterChip(
                                    selected = quick == q,
                                    onClick = { quick = q },
                                    label = { Text(q.label, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
                                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = trustBlue,
                                        selectedLabelColor = Color.White,
                                    ),
                                )
                            }
                        }
                    }
                }

                if (quick == Quick.Custom) {
                    CustomRange(today = today, onPick = { custom = it })
                }

                // Önizleme
                PreviewCard(range = range, result = preview)

                // Günlük kırılım yoksa eski günler için uyarı gösterilir.
                preview?.getOrNull()?.let { p ->
                    if (!p.hasDailyData) {
                        // Shown only when the preview succeeded and reports no daily data.
                        Text(
                            "Günlük kayıt yalnızca bu özelliğin eklendiği günden itibaren tutulur; eski günlerde toplam değerler gösterilebilir.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(sunnyYellow.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
                                .padding(12.dp),
                            color = ink, fontSize = 13.sp, lineHeight = 18.sp,
                        )
                    }
                }

                // İndir / Paylaş
                val canExport = range != null && (preview?.isSuccess == true) && busy == null
                // canExport requires a chosen range, a successful preview and no export in
                // progress, so a loading or failed preview blocks both buttons.
                BigButton(
                    if (busy == "save") "Hazırlanıyor…" else "PDF'i kaydet",
                    onClick = { runExport(range, scope, busyState, app, progress, childName, snack, ctx, kind = "save") },
                    enabled = canExport,
                    icon = Icons.Rounded.PictureAsPdf,
                )
                // This button is given no enabled flag; the click is guarded by canExport inside
                // the lambda, and the alpha only gives the disabled look.
                OutlineButton(
                    if (busy == "share") "Hazırlanıyor…" else "Paylaş",
                    onClick = { if (canExport) runExport(range, scope, busyState, app, progress, childName, snack, ctx, kind = "share") },
                    modifier = Modifier.alpha(if (canExport) 1f else 0.45f),
                )
                if (busy != null) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp).semantics { contentDescription = "PDF hazırlanıyor" },
                            color = trustBlue,
                            strokeWidth = 3.dp,
                        )
                    }
                }
                // Extra bottom space keeps the last controls scrollable above the snackbar that
                // overlays the bottom of the Box.
                Spacer(Modifier.height(72.dp))
            }
            SnackbarHost(
                hostState = snack,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(8.dp),
            )
        }
    }

}

/**
 * PDF'i üretir. "save": indir + snackbar'da **"Aç"** eylemi sunar.
 * "share": üretip cihazın paylaşım sayfasını açar.
 */
private fun runExport(
    range: ReportRange?,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    app: ObmetroApp,
    progress: JsonObject,
    childName: String,
    snack: SnackbarHostState,
    ctx: Context,
    kind: String,
) {
    // A null range ends here without feedback; the buttons already require a range through
    // canExport.
    range ?: return
    // The check and the assignment happen synchronously on the click, before launching, so a
    // second tap on either button is ignored until busy is cleared.
    if (busy.value != null) return // zaten çalışıyor
    busy.value = kind
    scope.launch {
        // Önce sunucudan PDF indirilir; indirilemezse yerel sade rapor kaydedilir.
        val out = runCatching {
            // A null from downloadReportPdf means no server file, and the local report is saved
            // instead. The Boolean in the pair records the source: true for online, false for the
            // local fallback. Exceptions from either call are captured by runCatching.
            val online = downloadReportPdf(app, range)
            if (online != null) online to true
            else saveReportPdf(app, progress, range, childName) to false
        }
        // Cleared before any snackbar because showSnackbar suspends until the snackbar goes away;
        // clearing afterwards would keep both buttons locked for that long.
        busy.value = null
        if (out.isFailure) {
            snack.showSnackbar("PDF oluşturulamadı. Lütfen tekrar deneyin.")
            return@launch
        }
        // getOrThrow cannot throw here, since the failure case has already returned.
        val (uri, saved) = out.getOrThrow()

        if (kind == "share") {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context. If no app
            // can handle the share, startActivity throws ActivityNotFoundException, which is
            // turned into a snackbar.
            val intent = shareIntent(ctx, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { ctx.startActivity(intent) } catch (_: ActivityNotFoundException) {
                snack.showSnackbar("Paylaşılabilecek uygulama bulunamadı.")
            }
            return@launch
        }

        // Kaydedildi: "Aç" basılırsa PDF görüntüleyicide açılır.
        val action = snack.showSnackbar(
            if (saved) "Rapor İndirilenler'e kaydedildi" else "İnternet olmadığı için sade rapor kaydedildi",
            actionLabel = "Aç",
            withDismissAction = false,
            duration = SnackbarDuration.Long,
        )
        // ActionPerformed comes only from tapping Aç; with a long duration and no dismiss action,
        // any other outcome simply ends the coroutine.
        if (action == SnackbarResult.ActionPerformed) openPdf(ctx, scope, snack, uri)
    }
}

/**
 * İndirilen PDF'i sistem görüntüleyicisinde açar; uygun uygulama yoksa
 * snackbar ile bildirir.
 */
private fun openPdf(ctx: Context, scope: CoroutineScope, snack: SnackbarHostState, uri: Uri) {
    // The PDF MIME type steers the system toward PDF viewers, and FLAG_GRANT_READ_URI_PERMISSION
    // lets the chosen viewer read the Uri.
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        ctx.startActivity(view)
    } catch (_: ActivityNotFoundException) {
        // openPdf is not a suspend function, so the snackbar needs its own launch on the caller's
        // scope.
        scope.launch { snack.showSnackbar("PDF açabilecek bir uygulama bulunamadı. Dosya İndirilenler'de.") }
    }
}

// ── Özel aralık: Material 3 yerleşik aralık seçici ────────────────────────────
// - Gelecek günler seçilemez.
// - Takvim/başlık metni zorla Türkçedir. Mod değiştirme düğmesi gizlidir.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomRange(today: LocalDate, onPick: (ReportRange?) -> Unit) {
    // Picker millis mark UTC midnights, so today is converted in UTC as well, keeping both sides
    // of the comparison on the same day boundaries.
    val utc = ZoneOffset.UTC
    val todayMillis = remember(today) { today.atStartOfDay(utc).toInstant().toEpochMilli() }

    val state = rememberDateRangePickerState(
        selectableDates = object : SelectableDates {
            // Using <= keeps today itself selectable; every later day is greyed out.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= todayMillis
            // Blocks years after the current one from the picker's year list.
            override fun isSelectableYear(year: Int) = year <= today.year
        },
    )

    // Keyed on both ends, so this reruns on every tap. While only a start is chosen it reports
    // null, which clears the range and disables export.
    LaunchedEffect(state.selectedStartDateMillis, state.selectedEndDateMillis) {
        val s = state.selectedStartDateMillis
        val e = state.selectedEndDateMillis
        // utcMillisToDate converts back in UTC, so the LocalDate is the same day the user tapped.
        onPick(if (s != null && e != null) ReportRange(s.utcMillisToDate(), e.utcMillisToDate()) else null)
    }

    // Picker Android'in varsayılan konumuna bakmasın; aylar da Türkçe görünsün.
    val config = LocalConfiguration.current
    // A copy of the current Configuration with the tr-TR locale; remember(config) rebuilds it only
    // when the real configuration changes.
    val trConfig = remember(config) {
        Configuration(config).apply { setLocale(TR) }
    }

    // Only the picker subtree sees the Turkish configuration; the rest of the screen keeps the
    // device configuration.
    CompositionLocalProvider(LocalConfiguration provides trConfig) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = cardBg,
        ) {
            // The fixed height gives the picker a bounded size inside the vertically scrolling
            // column.
            DateRangePicker(
                state = state,
                modifier = Modifier.height(480.dp),
                title = {
                    Text("Tarih aralığı seçin", modifier = Modifier.padding(start = 16.dp, top = 12.dp),
                        color = ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                },
                headline = {
                    Text(
                        if (state.selectedStartDateMillis == null) "Başlangıç – bitiş" else "Aralık seçili",
                        modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                        color = ink.copy(alpha = 0.7f), fontSize = 14.sp,
                    )
                },
                showModeToggle = false,
            )
        }
    }
}

/**
 * Reads the epoch millis as a UTC instant, matching how the picker encodes days, so no local
 * offset can shift the date.
 */
private fun Long.utcMillisToDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

// ── Önizleme kartı ────────────────────────────────────────────────────────────

@Composable
private fun PreviewCard(range: ReportRange?, result: Result<ReportPreview>?) {
    // The when branches are ordered: no range, still loading (null result), failed Result, empty
    // range, then stats. Each later branch relies on the earlier ones having ruled out their
    // cases, which is why preview can be used without null checks in the last two.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = cardBg,
        shadowElevation = 1.dp,
    ) {
        // mergeDescendants lets accessibility services read the card's texts as one node.
        Column(
            Modifier
                .padding(14.dp)
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(range?.let(::fmt) ?: "Tarih aralığı seçilmedi", color = ink, fontWeight = FontWeight.Black, fontSize = 15.sp)
            val preview = result?.getOrNull()
            when {
                range == null -> Text("Başlangıç ve bitiş gününü seçince önizleme burada görünür.", color = ink.copy(alpha = 0.6f), fontSize = 14.sp)
                result == null -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = trustBlue, strokeWidth = 3.dp)
                }
                // getOrNull yields null for a failed Result, so this branch covers preview errors.
                preview == null -> Text("Önizleme hazırlanamadı. Başka bir aralık deneyin.", color = bad, fontSize = 14.sp)
                // An empty range needs both tests and total to be zero; export still stays
                // allowed, because the preview itself succeeded.
                preview.tests == 0 && preview.total == 0 ->
                    Text("Bu aralıkta çözülen test yok. PDF yine de oluşturulabilir.", color = ink.copy(alpha = 0.6f), fontSize = 14.sp)
                else -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Stat("Test", preview.tests, "", Modifier.weight(1f))
                        // The suffix shows only for a positive total: correct 12 with total 15
                        // shows 12/15, while a zero total shows just the count.
                        Stat("Doğru", preview.correct, if (preview.total > 0) "/${preview.total}" else "", Modifier.weight(1f))
                        // prefix puts the percent sign first, in Turkish style, so 82 is shown as
                        // %82.
                        Stat("Ortalama", preview.avgPct, "%", Modifier.weight(1f), prefix = true)
                        Stat("Aktif gün", preview.activeDays, "", Modifier.weight(1f))
                    }
                    preview.subjects.forEach { s ->
                        SubjectBar(title = s.title, tests = s.tests, pct = s.pct)
                    }
                }
            }
        }
    }
}

/** Sayı 700 ms içinde sayarak değere ulaşır; [prefix] ise "%" başa yazılır. */
@Composable
private fun Stat(label: String, value: Int, suffix: String, modifier: Modifier, prefix: Boolean = false) {
    // The first composition shows the value directly; later changes count toward the new value
    // over 700 ms.
    val animated by animateIntAsState(value, animationSpec = tween(700), label = "count")
    // When prefix is true the suffix argument is ignored.
    val shown = if (prefix) "%$animated" else "$animated$suffix"
    Column(
        modifier = modifier.background(pastelSky.copy(alpha = 0.5f), RoundedCornerShape(14.dp)).padding(horizontal = 8.dp, vertical = 10.dp),
    ) {
        Text(label, color = ink.copy(alpha = 0.62f), fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(shown, color = ink, fontWeight = FontWeight.Black, fontSize = 17.sp, maxLines = 1)
    }
}

@Composable
private fun SubjectBar(title: String, tests: Int, pct: Int) {
    // pct is clamped to 0..100 before becoming a fraction, so the fill never runs past the track;
    // 85 fills 0.85 of the width, while the text still shows the raw pct.
    val frac by animateFloatAsState(pct.coerceIn(0, 100) / 100f, animationSpec = tween(700), label = "bar")
    // The merged contentDescription gives screen readers one spoken sentence instead of the
    // separate texts.
    Column(Modifier.semantics(mergeDescendants = true) { contentDescription = "$title: $tests test, yüzde $pct başarı" }) {
        Row {
            Text(title, modifier = Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text("$tests test · %$pct", color = ink.copy(alpha = 0.65f), fontSize = 13.sp)
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(8.dp).background(ink.copy(alpha = 0.08f), RoundedCornerShape(4.dp))) {
            // The fill width is frac of the track's width; bars at 70 percent or above use good,
            // and those below use trustBlue.
            Box(Modifier.fillMaxWidth(frac).height(8.dp).background(if (pct >= 70) good else trustBlue, RoundedCornerShape(4.dp)))
        }
    }
}
