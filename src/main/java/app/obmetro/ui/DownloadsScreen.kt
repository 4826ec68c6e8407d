package app.obmetro.ui

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.DlCatalog
import app.obmetro.data.DlState
import app.obmetro.data.PremiumRequired
import app.obmetro.data.grade
import app.obmetro.data.isStudent
import app.obmetro.domain.topicsOf
import app.obmetro.ui.booklet.bookletCountOf
import app.obmetro.ui.booklet.bookletItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Kitapçık sekmesinin bir satırı: ünite, konu sırası, konu ve kitapçık numarası. */
private data class DlBooklet(val unit: app.obmetro.domain.Unit, val topicIndex: Int, val topic: app.obmetro.domain.Unit, val k: Int)

/** Çevrimdışı içerik: PDF'ler, boş test kitapçıkları ve ses paketleri (Premium). */
@Composable
fun DownloadsScreen(app: ObmetroApp, onBack: () -> Unit, onPlan: () -> Unit) {
    val session by app.session.state.collectAsStateWithLifecycle()
    val account = session?.account
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        BackHeader("Çevrimdışı içerik", onBack)
        // Premium yalnız sunucunun hesap bayrağından gelir.
        if (account?.premium != true) DlLocked(account.isStudent(), onPlan)
        else DownloadsBody(app, onPlan)
    }
}

@Composable
private fun DownloadsBody(app: ObmetroApp, onPlan: () -> Unit) {
    val center = app.downloads
    var tab by rememberSaveable { mutableStateOf(DlTab.Pdf) }
    var attempt by remember { mutableIntStateOf(0) }
    val catalog by produceState<Result<DlCatalog>?>(null, attempt) {
        value = null
        value = center.fetchCatalog()
    }
    val dl by center.items.collectAsStateWithLifecycle()
    // Kullanılan alan, liste ya da biten indirme sayısı değişince yeniden ölçülür.
    val used by produceState(0L, dl.size, dl.count { it.state == DlState.DONE }) { value = withContext(Dispatchers.IO) { center.totalStorageBytes() } }
    val scope = rememberCoroutineScope()
    var msg by remember { mutableStateOf("") }

    Text("Kullanılan alan: ${formatBytes(used)}", color = ink.copy(alpha = .65f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    TabRow(selectedTabIndex = tab.ordinal, containerColor = Color.Transparent, contentColor = trustBlue) {
        DlTab.entries.forEach { t ->
            Tab(selected = tab == t, onClick = { tab = t }, text = { Text(t.label, fontWeight = FontWeight.Bold) })
        }
    }
    if (msg.isNotEmpty()) Text(msg, Modifier.padding(top = 8.dp), color = bad, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    if (tab == DlTab.Tests) {
        DlBooklets(app)
        return
    }
    val result = catalog
    val c = result?.getOrNull()
    when {
        result == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = trustBlue) }
        // Sunucu Premium istediyse kilit gösterilir.
        result.exceptionOrNull() is PremiumRequired -> DlLocked(false, onPlan)
        c == null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("İndirme listesi alınamadı. İnternet bağlantını kontrol et.", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            BigButton("Tekrar dene", { attempt++ }, color = trustBlue)
        }
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 12.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (tab == DlTab.Pdf) {
                if (c.pdfs.isEmpty()) item { DlEmpty() }
                items(c.pdfs, key = { it.id }) { p ->
                    val item = dl.firstOrNull { it.id == p.id }
                    if (item != null) DownloadRow(item, center)
                    else {
                        val grade = app.catalog.grades.firstOrNull { it.id == p.grade }
                        val subject = grade?.subjects?.firstOrNull { it.id == p.subject }
                        DlEntry(
                            p.title,
                            listOfNotNull(grade?.title, subject?.title, formatBytes(p.bytes)).joinToString(" · "),
                        ) { center.enqueue(center.specFor(p)) }
                    }
                }
            } else {
                if (c.voicePacks.isEmpty()) item { DlEmpty() }
                items(c.voicePacks, key = { it.id }) { v ->
                    val item = dl.firstOrNull { it.id == v.id }
                    if (item != null) DownloadRow(item, center)
                    else DlEntry(v.title, "${v.files} ses dosyası · ${formatBytes(v.bytes)}") {
                        msg = ""
                        scope.launch {
                            center.voiceSpec(v)
                                .onSuccess { center.enqueue(it) }
                                .onFailure { msg = if (it is PremiumRequired) "Ses paketleri Premium ile açılır." else "Ses paketi alınamadı. Tekrar dene." }
                        }
                    }
                }
            }
        }
    }
}

/** Çocuğun sınıfındaki konuların boş test kitapçıkları, cihazda PDF olarak hazırlanır. */
@Composable
private fun DlBooklets(app: ObmetroApp) {
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val gradeId = progress.grade ?: app.catalog.grades.firstOrNull()?.id ?: return
    var ready by remember(gradeId) { mutableStateOf(app.gradeLoaded(gradeId)) }
    LaunchedEffect(gradeId) {
        app.loadGrade(gradeId)
        ready = true
    }
    if (!ready) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = trustBlue) }
        return
    }
    val grade = app.catalog.grades.firstOrNull { it.id == gradeId } ?: return
    var subjectId by rememberSaveable(gradeId) { mutableStateOf(grade.subjects.firstOrNull()?.id) }
    val subject = grade.subjects.firstOrNull { it.id == subjectId } ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf<DlBooklet?>(null) }
    val rows = remember(subject) {
        subject.units.flatMap { u ->
            topicsOf(u).flatMapIndexed { ti, t -> List(bookletCountOf(t.bank)) { k -> DlBooklet(u, ti, t, k) } }
        }
    }
    Row(Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        grade.subjects.forEach { s ->
            FilterChip(selected = s.id == subjectId, onClick = { subjectId = s.id }, label = { Text(s.title) })
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 10.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (rows.isEmpty()) item { DlEmpty() }
        items(rows) { b ->
            val title = "${b.topic.title} · Kitapçık ${b.k + 1}"
            DlEntry(title, b.unit.title, if (busy == b) "Hazırlanıyor…" else "PDF kaydet") {
                if (busy != null) return@DlEntry
                busy = b
                scope.launch {
                    val uri = withContext(Dispatchers.IO) {
                        saveBlankPdf(
                            ctx, title, subject.title, bookletItems(b.topic.bank, b.k),
                            "obmetro-kitapcik-$gradeId-${subject.id}-${b.unit.id}-${b.topicIndex}-${b.k + 1}.pdf",
                        )
                    }
                    busy = null
                    if (uri != null) openPdfUri(ctx, uri)
                    else Toast.makeText(ctx, "PDF kaydedilemedi.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

@Composable
private fun DlEntry(title: String, subtitle: String, action: String = "İndir", onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = cardBg, shadowElevation = 1.dp) {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = ink.copy(alpha = .65f), fontSize = 13.sp)
            }
            TextButton(onClick = onClick) { Text(action, color = trustBlue, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun DlEmpty() {
    Text("Bu bölümde henüz içerik yok.", Modifier.fillMaxWidth().padding(top = 24.dp), color = ink.copy(alpha = .7f), fontSize = 15.sp, textAlign = TextAlign.Center)
}

@Composable
private fun DlLocked(student: Boolean, onPlan: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Rounded.WorkspacePremium, null, tint = energyOrange, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(12.dp))
        Text("Çevrimdışı içerik Premium ile açılır", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            "PDF föyleri, test kitapçıkları ve ses paketlerini indir, internet olmadan kullan.",
            color = ink.copy(alpha = .7f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        // Öğrenci hesabına plan düğmesi gösterilmez.
        if (student) Text("Bu bölüm bu hesapta kapalı.", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        else BigButton("Planları gör", onPlan)
    }
}
