/*
 * Adapts a per-item contentType function into a lookup by index over items.
 */
package app.obmetro.ui

class ParentDashboardItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
