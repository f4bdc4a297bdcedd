/*
 * Turns an index into a key by applying the key function to that string.
 */
package app.dorlenix.vpn.ui

private class TextItemKey(private val key: (Any?) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
