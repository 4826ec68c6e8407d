package app.obmetro.ui

import androidx.compose.runtime.MutableState
import app.obmetro.ObmetroApp
import app.obmetro.data.setGrade
import app.obmetro.data.setProfile

private suspend fun saveChildProfile(
    app: ObmetroApp,
    onDone: () -> Unit,
    name: MutableState<String>,
    pet: MutableState<String>,
    grade: MutableState<String?>,
) {
    app.progress.update {
        val ready = it.setProfile(name.value.trim(), pet.value)
        // A null grade leaves the grade as it was; only the profile changes.
        grade.value?.let { g -> ready.setGrade(g) } ?: ready
    }
    onDone()
}
