/*
 * Draws one pill-shaped chip per LANGS entry, each showing a flag and a label, and highlights the
 * chip whose code equals the lang of the collected progress state. Tapping an unselected chip
 * launches app.setLang with that code, and the highlight moves only when the collected state
 * reports a new lang.
 */
package app.obmetro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obmetro.ObmetroApp
import app.obmetro.R
import app.obmetro.data.lang

import kotlinx.coroutines.launch

/**
 * List order sets chip order. Each code must match what lang returns, or no chip shows as
 * selected.
 */
private val LANGS = listOf(
    Triple("tr", "Türkçe", R.drawable.flag_tr),
    Triple("en", "English", R.drawable.flag_gb),
)

/** Flag + label segmented language switcher. */
@Composable
fun LangPicker(app: ObmetroApp, modifier: Modifier = Modifier) {
    // collectAsState recomposes this picker on each new state value, so selection comes from app
    // state, not from the tap.
    val state by app.progress.state.collectAsState()
    val lang = state.lang
    // This scope is tied to the composable, so setLang work launched from it is cancelled if the
    // picker leaves composition.
    val scope = rememberCoroutineScope()
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        LANGS.forEach { (code, label, flag) ->
            val sel = code == lang
            // The 50 means a percent of the shorter side, giving fully round pill ends at any chip
            // height.
            val shape = RoundedCornerShape(50)
            Surface(
                onClick = { if (!sel) scope.launch { app.setLang(code) } },
                modifier = Modifier
                    .heightIn(min = 48.dp) // 48dp tap target
                    .semantics {
                        // The flag Image passes a null description, so this label alone names the
                        // chip to accessibility services.
                        contentDescription = label
                        selected = sel
                        // RadioButton plus selected lets screen readers announce the chips as a
                        // single-choice set.
                        role = androidx.compose.ui.semantics.Role.RadioButton
                    },
                shape = shape,
                color = if (sel) trustBlue.copy(alpha = 0.12f) else ink.copy(alpha = 0.05f),
                border = if (sel) BorderStroke(2.dp, trustBlue) else null,
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A 28 by 21 dp box gives the flag a 4:3 frame.
                    Image(painterResource(flag), null, Modifier.size(28.dp, 21.dp).clip(RoundedCornerShape(3.dp)))
                    Spacer(Modifier.width(8.dp))
                    // Unselected labels use ink at 65 percent alpha, muted next to the blue
                    // selected label.
                    Text(label, color = if (sel) trustBlue else ink.copy(alpha = 0.65f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}
