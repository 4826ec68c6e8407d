/*
 * Shows a floating download badge and a bottom sheet for managing downloads, fed by the
 * `StateFlow`s of a `DownloadCenter`. `DownloadHud` turns the active count and overall fraction
 * into an animated ring, a bouncing icon and a short completion flash. Tapping the badge sets a
 * local flag that shows `DownloadSheet`. `DownloadSheet` lists every item through `DownloadRow`.
 * Each row's buttons call `DownloadCenter` actions by item id. Finished PDFs leave the app through
 * `openPdf` and `openPdfUri`, which build a `FileProvider` content URI and send an `ACTION_VIEW`
 * intent.
 */
package app.obmetro.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import app.obmetro.data.DlItem
import app.obmetro.data.DlKind
import app.obmetro.data.DlState
import app.obmetro.data.DownloadCenter
import java.io.File
import kotlinx.coroutines.delay

/**
 * Ekranın sağ alt köşesinde yüzen indirme göstergesi.
 *
 *  · Etkin indirme yokken gizlidir.
 *  · İndirme sürerken: zıplayan bir İndir simgesi + genel ilerleme halkası.
 *  · Tamamlanınca: kısa bir süre yeşil onay simgesi ve parıltı.
 *
 * Dokununca indirme listesini alttan açılan çekmecede gösterir.
 */
@Composable
fun DownloadHud(center: DownloadCenter, modifier: Modifier = Modifier) {
    // `collectAsState` turns each flow into Compose state, so any new count or fraction recomposes
    // the badge.
    val active by center.activeCount.collectAsState()
    val overall by center.overall.collectAsState()

    // Etkin iş görüldükten sonra sayı sıfıra inince kısa bir "tamamlandı" gösterimi için bayraklar.
    var seen by remember { mutableStateOf(false) }
    // `flash` is true only during the completion window that the effect below opens; `sheet` is
    // independent and decides whether the download list is shown.
    var flash by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf(false) }
    // Keyed on `active`, so the effect restarts whenever the count changes. `seen` makes the flash
    // fire only on a drop from above zero to zero, never on a first composition at zero. Example:
    // counts 2, 1, 0 give flash true for 2.6 s and then false. If a new download starts during the
    // delay, the running effect is cancelled and the `active > 0` branch clears the flash.
    LaunchedEffect(active) {
        if (active > 0) {
            seen = true
            flash = false
        } else if (seen) {
            seen = false
            flash = true
            delay(2_600)
            flash = false
        }
    }
    // Etkin iş kalmadı ve tamamlanma gösterimi sürüyor.
    val done = active == 0 && flash
    // While the completion flash is showing, the target is forced to a full ring even if the last
    // reported overall fraction was below 1; otherwise the fraction is clamped into 0..1.
    val target = if (done) 1f else overall.coerceIn(0f, 1f)
    // Animates toward the target over 450 ms, so progress jumps between updates are smoothed
    // rather than drawn instantly.
    val progress by animateFloatAsState(target, tween(450), label = "hudProgress")
    // The ring turns green only during the completion flash and stays blue while downloads run;
    // the track is a faint blue in both cases.
    val ring = if (done) good else trustBlue
    val ringTrack = trustBlue.copy(alpha = 0.18f)

    // One infinite transition drives both loops for as long as `DownloadHud` is composed. `bounce`
    // swings linearly between -3 and 3 dp, taking 650 ms each way. `glow` eases from 0 to 1 and
    // back every 900 ms.
    val inf = rememberInfiniteTransition(label = "hudLoop")
    val bounce by inf.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(650, easing = LinearEasing), RepeatMode.Reverse),
        label = "bounce"
    )
    val glow by inf.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "glow"
    )

    // The badge stays on screen while any download is active and for the 2.6 s flash after the
    // last one ends.
    val visible = active > 0 || flash

    // The caller's modifier positions the whole animated container, with navigation-bar insets and
    // a 16 dp margin added. It pops in with a bouncy scale and fades out when hidden.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.navigationBarsPadding().padding(16.dp),
        enter = scaleIn(spring(Spring.DampingRatioMediumBouncy)) + fadeIn(),
        exit = scaleOut() + fadeOut()
    ) {
        // Ekran okuyucu için durumu içeren erişilebilir ad.
        val hudDesc = if (done) {
            "İndirme tamamlandı. Listeyi aç"
        } else {
            "$active indirme sürüyor, ${formatPercent(progress)}. Listeyi aç"
        }
        // The 68 dp outer box carries the merged accessibility label and the click. Clipping to a
        // circle before `clickable` keeps the touch ripple round.
        Box(
            modifier = Modifier
                .size(68.dp)
                .semantics(mergeDescendants = true) {
                    // Screen readers read this computed label instead of the child icons, which
                    // pass null descriptions.
                    contentDescription = hudDesc
                    role = Role.Button
                }
                .clip(CircleShape)
                .clickable { sheet = true },
            contentAlignment = Alignment.Center
        ) {
            // Tamamlanma parıltısı
            if (done) {
                // The halo pulses in step with `glow`. At glow 0 it is scaled to 0.9 with 0.45
                // alpha green at the centre. At glow 1 it reaches 1.15 with 0.45 × 0.4 = 0.18
                // alpha, fading to transparent at the edge.
                Box(
                    Modifier
                        .size(68.dp)
                        .scale(0.9f + 0.25f * glow)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    good.copy(alpha = 0.45f * (1f - glow * 0.6f)),
                                    Color.Transparent
                                )
                            ),
                            CircleShape
                        )
                )
            }
            // Simge kartı
            Surface(
                modifier = Modifier
                    .size(56.dp)
                    .shadow(6.dp, CircleShape),
                shape = CircleShape,
                color = cardBg
            ) {
                // The icon card is drawn above the halo and under the ring canvas, because later
                // children of a `Box` draw on top.
                Box(contentAlignment = Alignment.Center) {
                    if (done) {
                        // Decorative only; the merged semantics on the parent already describe the
                        // state.
                        Icon(
                            Icons.Rounded.Check,
                            contentDescription = null,
                            tint = good,
                            modifier = Modifier.size(30.dp)
                        )
                    } else {
                        // The download icon is shifted vertically by the current bounce value, so
                        // it moves up to 3 dp above and below centre.
                        Icon(
                            Icons.Rounded.Download,
                            contentDescription = null,
                            tint = trustBlue,
                            modifier = Modifier
                                .size(28.dp)
                                .offset(y = bounce.dp)
                        )
                    }
                }
            }
            // İlerleme halkası
            Canvas(Modifier.size(66.dp)) {
                // The stroke width is converted to pixels. Both arcs are inset by half a stroke so
                // the thick line stays inside the 66 dp canvas instead of being clipped at its
                // edge.
                val stroke = 5.dp.toPx()
                // The full-circle track is drawn first, so the progress arc paints over it.
                drawArc(
                    color = ringTrack,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(stroke)
                )
                // Starts at -90°, the top, and sweeps clockwise by `360 × progress`. A progress of
                // 0.25 ends at 90°, the three o'clock position. Round caps soften both ends.
                drawArc(
                    color = ring,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(stroke, cap = StrokeCap.Round)
                )
            }
        }
    }

    // Placed outside `AnimatedVisibility`, so the sheet stays open after the badge hides.
    // Dismissing it clears the flag.
    if (sheet) {
        DownloadSheet(center = center, onDismiss = { sheet = false })
    }
}

/** İndirme listesini gösteren alt çekmece. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DownloadSheet(center: DownloadCenter, onDismiss: () -> Unit) {
    // The item list and combined speed are observed separately, so the header and rows refresh as
    // either changes.
    val items by center.items.collectAsState()
    val speed by center.totalSpeedBps.collectAsState()
    // Queued items count as running for the header, so a queued-only list still shows the progress
    // summary.
    val running = items.filter { it.state == DlState.RUNNING || it.state == DlState.QUEUED }
    // Skipping the half-expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = softBg
    ) {
        Text(
            text = when {
                // Running items take priority. Their done and total bytes are summed across all
                // running and queued entries before formatting.
                running.isNotEmpty() -> formatSummary(
                        running.size,
                        running.sumOf { it.bytesDone },
                        running.sumOf { it.bytesTotal },
                        speed
                )
                // With no running items, an empty list shows a fixed message. Otherwise the header
                // counts only DONE items, so failed or paused entries are not included in that
                // number.
                items.isEmpty() -> "İndirme yok"
                else -> "${items.count { it.state == DlState.DONE }} dosya hazır"
            },
            color = ink,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 18.sp,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying rows by item id keeps each row's animation state attached to its item when
            // the list changes order or length.
            items(items, key = { it.id }) { item -> DownloadRow(item, center) }
        }
    }
}

/** Tek bir indirme ögesinin satırı: simge, başlık, durum metni, eylemler ve ilerleme çubuğu. */
@Composable
fun DownloadRow(
    item: DlItem,
    center: DownloadCenter,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    // An unknown or zero total gives a fraction of 0 rather than dividing by zero. Example: 30 of
    // 120 bytes gives 0.25. Values above the total are clamped to 1.
    val fraction = if (item.bytesTotal > 0) {
        (item.bytesDone.toFloat() / item.bytesTotal).coerceIn(0f, 1f)
    } else 0f
    // İlerleme güncellemeleri arasında çubuğu yumuşatır.
    val smooth by animateFloatAsState(fraction, tween(300), label = "rowProgress")
    // Paused items stay live, so their bar remains visible, drawn in orange below.
    val live = item.state == DlState.RUNNING || item.state == DlState.QUEUED || item.state == DlState.PAUSED

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = cardBg,
        shadowElevation = 1.dp
    ) {
        // The smaller end padding leaves room for the 48 dp action buttons at the row's right
        // edge.
        Column(modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(pastelSky, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = kindIcon(item.kind),
                        contentDescription = null,
                        tint = accent,
                        modifier = Modifier.size(22.dp)
                    )
                }
                // Weight 1 lets the title column take the width left over after the icon tile and
                // the action buttons.
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        text = item.title,
                        color = ink,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Failed items show their status text in the error colour; every other state
                    // uses a dimmed on-surface colour.
                    Text(
                        text = statusLine(item),
                        color = if (item.state == DlState.FAILED) bad
                               else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        fontSize = 13.sp
                    )
                }
                // The actions shown depend on the item's state; see `RowActions`.
                RowActions(item, center, ctx)
            }
            if (live) {
                // Ekran okuyucu için başlık ve yüzde.
                val modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, end = 8.dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .semantics {
                        // Inside this block, `modifier` is this local value and not the function
                        // parameter. The description uses the raw `fraction`, not the animated
                        // value, so it announces the actual percentage.
                        contentDescription = "${item.title} ${formatPercent(fraction)}"
                    }
                // Boyutu henüz bilinmeyen kuyruktaki iş için belirsiz çubuk.
                if (item.state == DlState.QUEUED && item.bytesTotal <= 0L) {
                    // The bar is indeterminate only for a queued item whose size is still unknown.
                    // A running item with an unknown size shows a determinate bar at 0.
                    LinearProgressIndicator(
                        modifier = modifier,
                        color = trustBlue,
                        trackColor = trustBlue.copy(alpha = 0.18f)
                    )
                } else {
                    // The determinate bar follows the smoothed fraction and is orange while
                    // paused.
                    LinearProgressIndicator(
                        progress = { smooth },
                        modifier = modifier,
                        color = if (item.state == DlState.PAUSED) energyOrange else trustBlue,
                        trackColor = trustBlue.copy(alpha = 0.18f),
                        strokeCap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

/**
 * Every kind other than VOICE_PACK gets the PDF icon.
 */
private fun kindIcon(k: DlKind): ImageVector =
    if (k == DlKind.VOICE_PACK) Icons.Rounded.RecordVoiceOver else Icons.Rounded.PictureAsPdf

/** Duruma göre satırın alt metni. */
private fun statusLine(i: DlItem): String = when (i.state) {
    // Running and paused lines show formatted byte progress; only running adds the item's current
    // speed.
    DlState.RUNNING -> "${formatProgress(i.bytesDone, i.bytesTotal)} · ${formatSpeed(i.speedBps)}"
    DlState.QUEUED  -> "Sırada · ${formatBytes(i.bytesTotal)}"
    DlState.PAUSED  -> "Duraklatıldı · ${formatProgress(i.bytesDone, i.bytesTotal)}"
    // A finished item shows its total size, or the bytes received when the total was never known.
    DlState.DONE    -> "İndirildi · ${formatBytes(i.bytesTotal.takeIf { it > 0 } ?: i.bytesDone)}"
    // A failure shows the stored error message, or a generic text when none was set.
    DlState.FAILED  -> i.error ?: "İndirilemedi"
}

/** Satır eylemleri, duruma göre; 48dp dokunma hedefi ve erişilebilir adlarla. */
@Composable
private fun RowActions(i: DlItem, c: DownloadCenter, ctx: Context) {
    // Each state gets its own buttons, and every action passes the item id to `DownloadCenter`.
    // Running and queued items offer pause and cancel; paused items offer resume and cancel.
    when (i.state) {
        DlState.RUNNING, DlState.QUEUED -> {
            Act(Icons.Rounded.Pause, "${i.title} duraklat") { c.pause(i.id) }
            Act(Icons.Rounded.Close, "${i.title} iptal et") { c.cancel(i.id) }
        }
        DlState.PAUSED -> {
            Act(Icons.Rounded.PlayArrow, "${i.title} devam et") { c.resume(i.id) }
            Act(Icons.Rounded.Close, "${i.title} iptal et") { c.cancel(i.id) }
        }
        DlState.DONE -> {
            // Voice packs get no "Open" button. `fileFor` may return null, and `openPdf` handles
            // that case.
            if (i.kind != DlKind.VOICE_PACK) {
                TextButton(
                    onClick = { openPdf(ctx, c.fileFor(i.id)) },
                    modifier = Modifier.height(48.dp)
                ) { Text("Aç") }
            }
            Act(Icons.Rounded.Delete, "${i.title} listeden kaldır") { c.remove(i.id) }
        }
        DlState.FAILED -> {
            // A failed item can be retried or removed; both actions go to `DownloadCenter` by id.
            Act(Icons.Rounded.Refresh, "${i.title} yeniden dene") { c.retry(i.id) }
            Act(Icons.Rounded.Close, "${i.title} listeden kaldır") { c.remove(i.id) }
        }
    }
}

@Composable
private fun Act(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // The fixed 48 dp size gives each icon a full-size touch target. The description text also
    // serves as the button's accessible name.
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
        Icon(icon, contentDescription = desc, tint = accent)
    }
}

/** Tamamlanan PDF dosyasını FileProvider üzerinden açar; dosya yoksa uyarı gösterir. */
fun openPdf(ctx: Context, file: File?) {
    // A null or missing file shows a short toast and returns without building a URI or an intent.
    if (file == null || !file.exists()) {
        Toast.makeText(ctx, "Dosya bulunamadı.", Toast.LENGTH_SHORT).show()
        return
    }
    // `FileProvider.getUriForFile` needs a provider declared with this exact authority and a path
    // config that covers the file; otherwise it throws `IllegalArgumentException`.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    // Hands the content URI to the shared launcher, which is also callable directly with any
    // content URI.
    openPdfUri(ctx, uri)
}

/** Bir içerik URI'sini PDF görüntüleyicide açar; uygun uygulama yoksa uyarı gösterir. */
fun openPdfUri(ctx: Context, uri: Uri) {
    // The read-grant flag lets the receiving viewer open the content URI without holding the app's
    // file access.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Starting an activity from a non-Activity context without `FLAG_ACTIVITY_NEW_TASK` throws, so
    // the flag is added only in that case.
    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // When no installed app handles `application/pdf`, `startActivity` throws
    // `ActivityNotFoundException`, which is caught here.
    try {
        ctx.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Reports the missing PDF viewer with a short toast instead of crashing the caller.
        Toast.makeText(ctx, "PDF okuyucu bulunamadı.", Toast.LENGTH_SHORT).show()
    }
}
