/*
 * Plain data holder for a child's name and avatar, with optional frame and title that default to
 * null.
 */
package app.obmetro.data

data class Child(
    val name: String,
    val avatar: String,
    val frame: String? = null,
    val title: String? = null,
)
