package app.obmetro.data

/** A signed-in account. [token] is its session credential for authenticated calls. */
data class Account(
    val token: String,
    val name: String?,
    val email: String,
    val premium: Boolean,
    val role: String? = null
)
