/*
 * Maps an index to the key function's result for the journal entry there.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.JournalEntry

private class JournalItemKey(private val key: (Any?) -> Any, private val items: List<JournalEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
