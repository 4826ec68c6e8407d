/*
 * Builds the unit list for one subject of one grade: a header, placement and exam tiles, and one
 * row per unit. The grade and subject are looked up in the catalog once. Progress is collected as
 * a State that feeds the label language, the recommended unit and each row. Taps go out through
 * the callbacks, and the screen does no navigation itself.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.lang
import app.obmetro.data.placement
import app.obmetro.domain.unitSize

/** Bir dersin üniteleri: seviye testi, deneme sınavı ve ünite listesi. */
@Composable
fun UnitsScreen(
    app: ObmetroApp, gradeId: String, subjectId: String,
    onPickUnit: (String) -> Unit, onPlacement: () -> Unit, onExam: () -> Unit, onBack: () -> Unit,
) {
    // Kept as State: each unit row reads it itself, so only ready rows follow progress changes.
    val progress = app.progress.state.collectAsStateWithLifecycle()
    // remember with no keys looks up the grade and subject once, and first throws if an id is not
    // in the catalog.
    val grade = remember { app.catalog.grades.first { it.id == gradeId } }
    val subject = remember { grade.subjects.first { it.id == subjectId } }
    val look = lookOf(subjectId)
    val t = uiStrings(progress.value.lang)
    // The unit the placement test chose for this subject, marked "Önerilen".
    val recommended = progress.value.placement("$gradeId/$subjectId")

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The subtitle joins the grade title with the unit count, so a subject with 8 units ends
        // in "· 8 ünite".
        item { StudyHeader(look, subject.title, "${grade.title} · ${subject.units.size} ünite", onBack) }

        item {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) on both tiles splits the row width evenly after the 12dp gap.
                UnitsAction(Icons.Rounded.GpsFixed, t.placementTitle, "Nereden başlayacağını bul", onPlacement, Modifier.weight(1f))
                UnitsAction(Icons.Rounded.EmojiEvents, t.examTitle, "Tüm ünitelerden karma", onExam, Modifier.weight(1f))
            }
        }

        item {
            Text("ÜNİTELER", modifier = Modifier.padding(horizontal = 20.dp),
                color = ink.copy(alpha = 0.62f), fontSize = 15.sp, fontWeight = FontWeight.Black)
        }

        // Keying by unit id lets each row keep its remembered state when the unit list changes
        // order.
        itemsIndexed(subject.units, key = { _, u -> u.id }) { index, unit ->
            // A unit with no questions yet is shown locked ("Yakında") and cannot be opened.
            val ready = unitSize(unit) > 0
            // enabled = ready turns off the click for locked units, so onPickUnit only receives
            // ids of units that have questions.
            Surface(
                onClick = { onPickUnit(unit.id) },
                enabled = ready,
                modifier = Modifier.padding(horizontal = 16.dp),
                shape = RoundedCornerShape(20.dp),
                color = cardBg,
                shadowElevation = 1.dp,
            ) {
                // The composable lambda is cached under these keys and then called. progress is
                // the State holder, whose identity stays the same, so a new progress value does
                // not rebuild the lambda. The row reads the value itself.
                remember(ready, look, index, unit, progress, recommended) {
                    UnitRowContent(ready, look, index, unit, gradeId, subjectId, progress, recommended)
                }()
            }
        }
    }
}

@Composable
private fun UnitsAction(icon: ImageVector, title: String, text: String, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier carries the weight, so the Row in UnitsScreen sets each tile's width.
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(20.dp), color = pastelSky, shadowElevation = 1.dp) {
        Column(Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.Start) {
            IconBadge(BrandLook.copy(icon = icon), 40.dp)
            Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp))
            Text(text, color = ink.copy(alpha = 0.62f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
