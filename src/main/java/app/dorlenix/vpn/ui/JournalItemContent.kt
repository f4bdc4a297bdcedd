/*
 * Draws the journal entry at the given index as a row; an out-of-range index throws.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.dorlenix.vpn.vpn.JournalEntry

@Composable
private fun LazyItemScope.JournalItemContent(items: List<JournalEntry>, index: Int) {
    val entry = items[index]
    JournalRow(entry)
}
