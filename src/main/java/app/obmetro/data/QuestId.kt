/*
 * Enumerates four quest kinds, each paired with a lowercase string key.
 */
package app.obmetro.data

enum class QuestId(val key: String) {
    TESTS("tests"),
    CORRECT("correct"),
    PCT80("pct80"),
    PERFECT("perfect");
}
