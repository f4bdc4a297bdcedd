/*
 * Single log record: epoch-millisecond time, kind label and text.
 */
package app.dorlenix.vpn.vpn

data class JournalEntry(val time: Long, val kind: String, val text: String)
