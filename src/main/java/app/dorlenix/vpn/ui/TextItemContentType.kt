/*
 * Turns an index into a content type by looking up that string first.
 */
package app.dorlenix.vpn.ui

private class TextItemContentType(private val contentType: (Any?) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
