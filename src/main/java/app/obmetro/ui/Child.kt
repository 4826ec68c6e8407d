/*
 * Collects a child's name, pet avatar, grade and lesson language and saves them into the app's
 * progress state. ChildForm keeps name, pet and grade in saveable state. It offers the fixed PETS
 * list plus reward avatars unlocked at the level derived from current XP. Its button launches
 * saveChildProfile, which updates progress through setProfile, then setGrade when a grade is
 * chosen, and then calls onDone. PetImage and petOf turn a stored emoji back into a picture,
 * falling back to the first PETS entry. ChildSetupScreen frames the form under a gradient header
 * and preselects any grade already stored.
 */
package app.obmetro.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import app.obmetro.R
import app.obmetro.data.grade
import app.obmetro.data.levelFromXp
import app.obmetro.data.setGrade
import app.obmetro.data.setProfile
import app.obmetro.data.xp
import kotlinx.coroutines.launch

/**
 * Runs in the coroutine launched by the form's button; onDone is called only after the
 * progress.update call has returned.
 */
private suspend fun saveChildProfile(
    app: ObmetroApp,
    onDone: () -> Unit,
    name: String,
    pet: String,
    grade: String?,
) {
    app.progress.update {
        // The name is trimmed before storing; the form enables saving only for a non-blank name,
        // so the trimmed value is never empty.
        val ready = it.setProfile(name.trim(), pet)
        // A null grade skips setGrade and keeps the state exactly as setProfile returned it.
        grade?.let { g -> ready.setGrade(g) } ?: ready
    }
    onDone()
}

/**
 * Built-in avatars, each with a drawable; the first entry (fox) is the fallback used by petOf and
 * PetImage, so reordering the list changes the default avatar.
 */
val PETS = listOf(
    Pet("🦊", R.drawable.pet_fox, "Tilki"),
    Pet("🐼", R.drawable.pet_panda, "Panda"),
    Pet("🦁", R.drawable.pet_lion, "Aslan"),
    Pet("🐸", R.drawable.pet_frog, "Kurbağa"),
    Pet("🐰", R.drawable.pet_rabbit, "Tavşan"),
    Pet("🐯", R.drawable.pet_tiger, "Kaplan"),
    Pet("🦄", R.drawable.pet_unicorn, "Unicorn"),
    Pet("🐙", R.drawable.pet_octopus, "Ahtapot"),
)

/**
 * Example: petOf("🐼") returns the panda entry, while null or an emoji not in PETS, such as a
 * reward avatar, returns the fox.
 */
fun petOf(emoji: String?): Pet = PETS.find { it.emoji == emoji } ?: PETS.first()

@Composable
fun PetImage(emoji: String?, size: Dp, modifier: Modifier = Modifier) {
    val pet = PETS.find { it.emoji == emoji }
    // Emojis outside PETS, such as unlocked reward avatars, are drawn as text; a null or blank
    // emoji instead falls through to the fox image.
    if (pet == null && !emoji.isNullOrBlank()) {
        // The glyph is sized to 80% of the box, so a 40.dp avatar gets a font equal to 32.dp in
        // sp, with a line height 1.2 times that.
        val fontSize = with(LocalDensity.current) { (size * 0.8f).toSp() }
        Box(modifier.size(size), contentAlignment = Alignment.Center) {
            Text(emoji, fontSize = fontSize, lineHeight = fontSize * 1.2f)
        }
        return
    }
    Image(
        painterResource((pet ?: PETS.first()).image!!),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}
@Composable
fun LoadingScreen() {
    Column(
        Modifier.fillMaxSize().background(SoftBg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.owl_happy), null, Modifier.size(120.dp))
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator(color = EnergyOrange)
    }
}
@Composable
private fun PetCard(
    pet: Pet,
    on: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Selected cards grow to 106% with a bouncy spring and shrink back to 100% when deselected;
    // the label only names the animation for tooling.
    val scale by animateFloatAsState(
        targetValue = if (on) 1.06f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "pet",
    )
    val shape = RoundedCornerShape(20.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.scale(scale).semantics {
            contentDescription = pet.name
            selected = on
        },
        shape = shape,
        color = if (on) PastelSky else CardBg,
        border = BorderStroke(3.dp, if (on) EnergyOrange else Ink.copy(alpha = 0.08f)),
    ) {
        Column(
            Modifier.padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Sabit kare alan: görsel ya da emoji aynı boyutta
            if (pet.image != null) {
                Image(
                    painterResource(pet.image),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(0.72f).aspectRatio(1f),
                )
            } else {
                Box(
                    Modifier.fillMaxWidth(0.72f).aspectRatio(1f),
                    contentAlignment = Alignment.Center,
                ) { Text(pet.emoji, fontSize = 34.sp) }
            }
            Text(pet.name, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
@Composable
fun ChildForm(
    app: ObmetroApp,
    initialName: String,
    initialPet: String?,
    initialGrade: String?,
    button: String,
    onDone: () -> Unit,
) {
    // rememberSaveable keeps edits across recreation; initialName only seeds the first
    // composition, and later changes to the parameter are ignored.
    var name by rememberSaveable { mutableStateOf(initialName) }
    val currentXp = app.progress.state.value.xp
    val currentLevel = levelFromXp(currentXp)
    // Unlocked reward avatars are appended as Pets with no image, so PetCard draws their emoji in
    // a box; the list is rebuilt on every recomposition from the current XP.
    val pets = PETS + app.rewards.unlockedUpTo(currentLevel).mapNotNull { r ->
        r.avatar?.let { Pet(it.emoji, image = null, name = it.name) }
    }
    // The initial selection is computed once from initialPet and the current level and then kept
    // as an emoji string, the same key PetCard compares against.
    var pet by rememberSaveable {
        mutableStateOf(app.rewards.avatarFor(initialPet, currentLevel))
    }
    var grade by rememberSaveable { mutableStateOf(initialGrade) }
    val scope = rememberCoroutineScope()

    Text("Çocuğunuzun adı", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = Ink)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = name,
        onValueChange = { name = it.take(16) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Ad") },
        leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
    Spacer(Modifier.height(18.dp))

    Text("Hayvan dostunu seç", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = Ink)
    Spacer(Modifier.height(10.dp))
    // 4 sütunlu ızgara; eksik hücreler boşlukla doldurulur
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Example: 10 pets chunk into rows of 4, 4 and 2; the last row gets two weighted spacers
        // so its cards keep a quarter of the width.
        pets.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { p ->
                    PetCard(pet = p, on = p.emoji == pet, onClick = { pet = p.emoji }, Modifier.weight(1f))
                }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    Spacer(Modifier.height(18.dp))

    Text("Sınıfı", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = Ink)
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Grades are laid out three per row. A short last row is padded with spacers so its buttons
        // match the width of full rows.
        app.trCatalog.grades.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { g ->
                    val selected = g.id == grade
                    Surface(
                        onClick = { grade = g.id },
                        modifier = Modifier.weight(1f).heightIn(min = 50.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = if (selected) TrustBlue else CardBg,
                        border = BorderStroke(2.dp, if (selected) TrustBlue else Ink.copy(alpha = 0.08f)),
                    ) {
                        Box(Modifier.padding(vertical = 13.dp), contentAlignment = Alignment.Center) {
                            Text(
                                g.title,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 15.sp,
                                color = if (selected) Color.White else Ink,
                            )
                        }
                    }
                }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    Spacer(Modifier.height(18.dp))

    Text("Ders dili", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = Ink)
    Spacer(Modifier.height(10.dp))
    LangPicker(app)
    Spacer(Modifier.height(22.dp))
    // The button stays disabled until a non-blank name and a grade are both present; the pet
    // always has a value from its initial selection.
    BigButton(
        button,
        onClick = {
            scope.launch { saveChildProfile(app, onDone, name, pet, grade) }
        },
        enabled = name.isNotBlank() && grade != null,
        icon = Icons.AutoMirrored.Rounded.ArrowForward,
    )
}
@Composable
fun ChildSetupScreen(app: ObmetroApp) {
    // Read from the current progress state so that a grade already saved is preselected in the
    // form.
    val existingGrade = app.progress.state.value.grade
    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF42A5F5), DeepBlue)
                )
            )
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 24.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Şimdi çocuğunuz",
                    fontSize = 28.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    lineHeight = 34.sp,
                )
                Text(
                    "Adını ve hayvan dostunu seçin, dersler ona göre başlasın.",
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                )
            }
            Image(
                painterResource(R.drawable.owl_happy),
                contentDescription = null,
                modifier = Modifier.size(76.dp),
            )
        }
        // The rounded card fills the rest of the screen; imePadding on the outer column lifts it
        // above the keyboard, and the inner column scrolls so the button stays reachable.
        Surface(
            modifier = Modifier
                .fillMaxSize(),
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
            color = CardBg,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The name starts empty, so the button is disabled until a name is typed; onDone
                // does nothing here.
                ChildForm(
                    app = app,
                    initialName = "",
                    initialPet = null,
                    initialGrade = existingGrade,
                    button = "Maceraya başla",
                    onDone = {},
                )
            }
        }
    }
}
