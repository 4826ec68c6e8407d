package app.obmetro.data

/** A badge with its label, hint and earned state. */
data class Badge(
    val id: String,
    val label: String,
    val hint: String,
    val earned: Boolean,
    val premium: Boolean = false,
)
