/*
 * Maps an index to the content type computed for the journal entry at that position.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.JournalEntry

private class JournalItemContentType(private val contentType: (Any?) -> Any?, private val items: List<JournalEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
