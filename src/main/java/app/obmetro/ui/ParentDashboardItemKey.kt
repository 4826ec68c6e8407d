/*
 * Turns a per-item key function into a lookup by position in items.
 */
package app.obmetro.ui

class ParentDashboardItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
