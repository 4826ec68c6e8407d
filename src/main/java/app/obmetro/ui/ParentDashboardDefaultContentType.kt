/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.obmetro.ui

object ParentDashboardDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
