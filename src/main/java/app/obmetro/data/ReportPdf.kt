/*
 * Builds a progress-report PDF and saves it to Downloads, either by downloading a file the server
 * made or by drawing one on the device. For the drawn report, summarizeRange and subjectRows
 * reduce the progress JSON to figures, and reportPreview bundles them. drawReport then lays them
 * out top to bottom through a Pages helper that holds the current canvas and a vertical cursor y.
 * Each block draws at pg.y and then advances it, and need is called before blocks that must fit,
 * so the order of calls is the order on the page. Both save paths end in writeToDownloads, whose
 * returned Uri is what shareIntent sends.
 */
package app.obmetro.data

import android.content.ContentValues
import android.content.Intent
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.obmetro.ObmetroApp
import app.obmetro.ui.booklet.makeWrap
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

// Gelişim Raporu PDF'i: sunucu PDF'i indirilir ya da Android'in yerleşik
// `PdfDocument` API'siyle istemcide çizilir; indirilenlere kaydedilip paylaşılır.

internal const val PAGE_W = 595
/**
 * Page size is in PDF points (A4 is 595×842); every width below is derived from PAGE_W and MARGIN.
 */
internal const val PAGE_H = 842
internal const val MARGIN = 40f

/**
 * The Turkish locale makes month names print in Turkish in both the footer and the range label.
 */
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("tr"))

/** Tarih aralığına göre toplamlar. Günlük döküm varsa aralığa göre filtreler;
 *  yoksa tüm zamanların toplamını aralık yokmuş gibi gösterir. */
internal fun summarizeRange(progress: JsonObject, range: ReportRange): RangeSummary {
    val quests = progress.obj("quests")
    val days = progress.obj("days")
    // A day counts only if its "t" (test count) is above zero; any such day switches the summary
    // to range mode.
    val questDays = quests.keys.filter { quests.obj(it).long("t") > 0 }
    // Fallback uses all-time quiz stats and ignores the range; e.g. 45 correct of 60 asked gives
    // (45*100/60) = 75%.
    if (questDays.isEmpty()) {
        val q = progress.quizStats()
        // In fallback mode active days count every "days" entry above zero, with no range filter.
        val activeDays = days.keys.count { days.long(it) > 0 }
        // total = sorulan soru adedi.
        return RangeSummary(q.plays.toInt(), q.correct.toInt(), q.asked.toInt(),
            if (q.asked > 0) (q.correct * 100.0 / q.asked).roundToInt() else 0, activeDays, hasDailyData = false)
    }
    val inRangeDays = questDays.filter { inRange(range, it) }
    // The set union counts a day found in both "quests" and "days" only once.
    val inRangeActive = (inRangeDays + days.keys.filter { days.long(it) > 0 && inRange(range, it) })
        .toSet().size
    val scores = inRangeDays.map { quests.obj(it).long("p") }
    val tests = inRangeDays.sumOf { quests.obj(it).long("t") }.toInt()
    val correct = inRangeDays.sumOf { quests.obj(it).long("c") }.toInt()
    // The average is the mean of the per-day "p" scores, not correct/tests; e.g. scores 80, 90 and
    // 95 give 88.33, which rounds to 88.
    val avg = if (scores.isEmpty()) 0 else scores.average().roundToInt()
    // With total = 0, the "Doğru" card shows the bare correct count instead of correct/total.
    return RangeSummary(tests, correct, total = 0, avgPct = avg, activeDays = inRangeActive, hasDailyData = true)
}

// Geçersiz ISO tarih aralık dışında sayılır; sınırlar dahildir.
private fun inRange(range: ReportRange, key: String): Boolean {
    // A key that does not parse as an ISO date is treated as outside the range.
    val date = runCatching { LocalDate.parse(key) }.getOrNull() ?: return false
    return !date.isBefore(range.from) && !date.isAfter(range.to)
}

/** Ders tablosu satırları: pct = o dersin ünitelerinin başarı yüzdelerinin ORTALAMASI. */
internal fun subjectRows(subjects: List<SubjectReport>): List<SubjectRow> =
    subjects.map { SubjectRow(it.title, it.stat.plays.toInt(), it.units.map { u -> u.percent }.average().roundToInt()) }

/** Rapor ekranının önizlemesi: aralığa göre test/doğru/ortalama/aktif-gün + ders tablosu. */
internal fun reportPreview(app: ObmetroApp, progress: JsonObject, range: ReportRange): ReportPreview {
    // Only the summary figures follow the range; the subject rows are built from the full report.
    val s = summarizeRange(progress, range)
    return ReportPreview(range, s.tests, s.correct, s.total, s.avgPct, s.activeDays,
        subjectRows(progress.report(app.trCatalog)), s.hasDailyData)
}

// --- PDF çizim yardımcıları -------------------------------------------------

private const val INK = 0xFF0F172A.toInt()
private const val MUTED = 0xFF64748B.toInt()

/**
 * Returns a fresh Paint on every call, so one caller's settings never carry over to another.
 */
internal fun paint(size: Float, bold: Boolean = false, color: Int = INK) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = size
    this.color = color
    typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}

private fun fill(argb: Int) = Paint().apply { color = argb }

/**
 * Three bands: 80 and above, 60–79, and below 60; exactly 60 falls in the middle band.
 */
private fun barColor(pct: Int): Int = when {
    pct >= 80 -> 0xFF16A34A.toInt()
    pct >= 60 -> 0xFFF59E0B.toInt()
    else -> 0xFFDC2626.toInt()
}

// --- Raporu çiz (başlık → aralık → özet → dersler → güçlü → tekrar) ----------

private fun drawReport(doc: PdfDocument, p: ReportPreview, subjects: List<SubjectReport>,
                       childName: String, today: LocalDate) {
    // wrap splits text into lines for a given width, text size and boldness, as its call sites use
    // it.
    val wrap = makeWrap()

    // The string is passed to Pages as a footer; next() opens the first page before anything is
    // drawn.
    val pg = Pages(doc, "portal.example · Oluşturulma: ${DATE_FORMAT.format(today)}")
    pg.next()

    // Başlık bloğu.
    var c = pg.c
    // The header is drawn without need because it comes first on the fresh page; it is 64 tall and
    // y moves 84, leaving a 20-point gap.
    c.drawRect(MARGIN, pg.y, PAGE_W - MARGIN, pg.y + 64f, fill(0xFFEEF2FF.toInt()))
    c.drawText("ObmeTro Gelişim Raporu", MARGIN + 14f, pg.y + 28f, paint(20f, bold = true))
    c.drawText(childName.ifBlank { "Öğrenci" }, MARGIN + 14f, pg.y + 50f, paint(12f, color = 0xFF475567.toInt()))
    pg.y += 84f

    // Aralık etiketi.
    c.drawText("Tarih aralığı: ${p.range.from.format(DATE_FORMAT)} – ${p.range.to.format(DATE_FORMAT)}",
        MARGIN, pg.y, paint(11f, bold = true))
    pg.y += 20f

    // Günlük döküm yoksa o aralık için tarihsel kırılım yok.
    drawReportNote(wrap, pg, if (!p.hasDailyData) {
        "Bu aralık için günlük döküm yok; tüm zamanların toplam görünümü gösteriliyor."
    } else {
        "Test, doğru ve aktif gün sayıları seçilen aralığa göre hesaplandı. Ders tablosu tüm zamanları gösterir (ders bazında günlük kayıt tutulmaz)."
    })

    // Özet kutuları ([s, v] çiftleri): Test · Doğru · başarı · aktif gün.
    val cards = listOf(
        "Test" to p.tests.toString(),
        "Doğru" to if (p.total > 0) "${p.correct}/${p.total}" else p.correct.toString(),
        "${if (p.hasDailyData) "Günlük en iyi ort." else "Ortalama"}" to "%${p.avgPct}",
        "Aktif gün" to p.activeDays.toString(),
    )
    // need(70) covers the 56-tall cards plus spacing, and c is re-read so the cards go to the
    // canvas pg holds after that call.
    pg.need(70f)
    c = pg.c
    // Four cards share the 515-point content width with three 10-point gaps: (595 − 80 − 30) / 4 =
    // 121.25 each.
    val cardW = (PAGE_W - 2 * MARGIN - 30f) / 4
    cards.forEachIndexed { i, (s, v) ->
        val cx = MARGIN + i * (cardW + 10f)
        c.drawRect(RectF(cx, pg.y, cx + cardW, pg.y + 56f), fill(0xFFF1F5F9.toInt()))
        c.drawText(v, cx + 10f, pg.y + 28f, paint(18f, bold = true))
        c.drawText(s, cx + 10f, pg.y + 45f, paint(9f, color = MUTED))
    }
    pg.y += 80f

    // Ders tablosu: ders başlığı sol, çubuk orta, "%x · n test" sağ.
    pg.need(40f)
    pg.c.drawText("Dersler", MARGIN, pg.y, paint(14f, bold = true))
    pg.y += 18f
    // Each row's pct is the mean of its unit percents; e.g. units at 70 and 85 give 77.5, which
    // rounds to 78.
    val rows = subjectRows(subjects)
    if (rows.isEmpty()) {
        pg.c.drawText("Henüz çalışılmış ünite yok.", MARGIN, pg.y, paint(10f, color = MUTED)); pg.y += 20f
    }
    rows.forEach { r ->
        val lines = wrap(r.title, 230f, 10f, true)
        // A one-line title gives max(13, 14) + 10 = 24; a two-line title gives 26 + 10 = 36.
        val rowH = max(lines.size * 13f, 14f) + 10f
        pg.need(rowH)
        c = pg.c
        lines.forEachIndexed { i, ln -> c.drawText(ln, MARGIN, pg.y + 10f + i * 13f, paint(10f, bold = true)) }
        val bx = MARGIN + 250f
        // bw = 595 − 80 − 250 − 90 = 175, so a 60% row fills 105 points. coerceIn keeps the bar
        // inside its track while the label still shows the raw pct.
        val bw = PAGE_W - 2 * MARGIN - 250f - 90f
        c.drawRect(RectF(bx, pg.y + 2f, bx + bw, pg.y + 12f), fill(0xFFE2E8F0.toInt()))
        c.drawRect(RectF(bx, pg.y + 2f, bx + bw * r.pct.coerceIn(0, 100) / 100f, pg.y + 12f), fill(barColor(r.pct)))
        c.drawText("%${r.pct} · ${r.tests} test", bx + bw + 8f, pg.y + 11f, paint(9f, color = 0xFF334155.toInt()))
        pg.y += rowH
    }

    // Güçlü konular (%80+, en isabetli 5) / zayıf konular (%70 altı, en düşük 5).
    val units = subjects.flatMap { s -> s.units.map { s.title to it } }
    val strong = units.filter { (_, u) -> u.percent >= 80 }
        .sortedByDescending { (_, u) -> u.percent }.take(5)
    drawReportList(pg, wrap, "Güçlü konular", strong)
    val weak = units.filter { (_, u) -> u.percent < 70 }
        .sortedBy { (_, u) -> u.percent }.take(5)
    drawReportList(pg, wrap, "Tekrar önerilen konular", weak)

    // Called once, after every block has been drawn.
    pg.finish()
}

private fun drawReportNote(wrap: (String, Float, Float, Boolean) -> List<String>, pg: Pages, text: String) {
    // Lines wrap to the full 515-point content width, and need is checked for each line rather
    // than for the whole note.
    for (ln in wrap(text, (PAGE_W - 2 * MARGIN).toFloat(), 9.5f, false)) {
        pg.need(14f)
        pg.c.drawText(ln, MARGIN, pg.y, paint(9.5f, color = MUTED))
        pg.y += 13f
    }
    pg.y += 4f
}

private fun drawReportList(pg: Pages, wrap: (String, Float, Float, Boolean) -> List<String>,
                            title: String, items: List<Pair<String, UnitReport>>) {
    // An empty list draws nothing, not even its title.
    if (items.isEmpty()) return
    // need(34) reserves room for the title and the first item together.
    pg.need(34f)
    pg.y += 10f
    pg.c.drawText(title, MARGIN, pg.y, paint(13f, bold = true))
    pg.y += 16f
    items.forEach { (lesson, u) ->
        for (ln in wrap("• $lesson: ${u.title} (%${u.percent})", (PAGE_W - 2 * MARGIN).toFloat(), 10f, false)) {
            pg.need(14f)
            pg.c.drawText(ln, MARGIN, pg.y, paint(10f))
            pg.y += 13f
        }
    }
}

// --- Kaydet + paylaş --------------------------------------------------------

private fun fileName(range: ReportRange, today: LocalDate) =
    "obmetro-rapor-${range.from}_${range.to}-${today.format(DateTimeFormatter.BASIC_ISO_DATE)}.pdf"

/** İstemcide PDF üretir ve indirilenler klasörüne kaydeder. Dönen Uri'yi chooser ile paylaş. */
suspend fun saveReportPdf(app: ObmetroApp, progress: JsonObject, range: ReportRange, childName: String): Uri =
    withContext(Dispatchers.IO) {
        // One today value feeds both the file name and the footer, so the two dates always match.
        val today = LocalDate.now()
        val doc = PdfDocument()
        // The finally block closes the document even if drawing or writing throws; the exception
        // still reaches the caller.
        try {
            drawReport(doc, reportPreview(app, progress, range), progress.report(app.trCatalog), childName, today)
            writeToDownloads(app, fileName(range, today)) { doc.writeTo(it) }
        } finally {
            doc.close()
        }
    }

// --- Sunucu PDF'i için ayrı istemci (10 sn bağlantı / 60 sn okuma) ---
private val reportHttp: OkHttpClient by lazy {
    // Built lazily, on the first server download.
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}

/** Sunucunun ürettiği PDF'i (Bearer JWT ile) indirir ve indirilenlere kaydeder.
 *  Oturum yoksa, yanıt geçerli bir PDF değilse ya da hata olursa null döner. */
suspend fun downloadReportPdf(app: ObmetroApp, range: ReportRange): Uri? = withContext(Dispatchers.IO) {
    // Without a signed-in account the function returns null without making any network call.
    val token = app.session.state.value?.account?.token ?: return@withContext null
    val req = Request.Builder()
        .url("https://portal.example/api/mobile/report-pdf?from=${range.from}&to=${range.to}")
        .header("Authorization", "Bearer $token")
        .build()
    try {
        reportHttp.newCall(req).execute().use { resp ->
            val body = resp.body
            if (!resp.isSuccessful || body == null) return@withContext null
            // Sadece gerçek PDF kabul edilir.
            if (!(resp.header("Content-Type") ?: "").startsWith("application/pdf")) return@withContext null
            val bytes = body.bytes()
            // The body must also begin with "%PDF", the standard PDF file header; bodies shorter
            // than 5 bytes are rejected.
            if (bytes.size < 5 || String(bytes, 0, 4) != "%PDF") return@withContext null
            val today = LocalDate.now()
            // The name differs from the client-drawn file only in its prefix.
            writeToDownloads(app, fileName(range, today).replace("obmetro-rapor", "ObmeTro-Gelisim-Raporu")) { out -> out.write(bytes) }
        }
    } catch (_: Throwable) {
        null
    }
}

/** PDF'i indirilenlere yazar: Android 10+ MediaStore (Download/), daha eski
 *  sürümlerde uygulamaya özel Downloads klasörü (yoksa files) + FileProvider. */
private fun writeToDownloads(app: ObmetroApp, name: String, write: (OutputStream) -> Unit): Uri {
    val stream: OutputStream
    val uri: Uri
    // On API 29+ the file is written through MediaStore into the shared Download folder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // error() throws IllegalStateException, which saveReportPdf passes on to its caller.
        uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("PDF kaydedilemedi")
        stream = app.contentResolver.openOutputStream(uri) ?: error("PDF kaydedilemedi")
    } else {
        // The older path writes and returns inside this branch, so the shared stream.use below
        // runs only for MediaStore.
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir
        val file = File(dir, name)
        FileOutputStream(file).use(write)
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared with a path that covers dir.
        uri = FileProvider.getUriForFile(app, "${app.packageName}.reportpdf", file)
        return uri
    }
    // use closes the stream after write, even if write throws.
    stream.use(write)
    return uri
}

/** Kaydedilen PDF'i paylaş (Kaydet/Drive/E-posta…). */
fun shareIntent(ctx: android.content.Context, uri: Uri): Intent = Intent.createChooser(
    Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content Uri. The chooser gets
        // FLAG_ACTIVITY_NEW_TASK when ctx is not an Activity, because starting an activity from a
        // non-Activity context requires it.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }, "Raporu paylaş",
).apply { if (ctx !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
