/*
 * Immutable holder for an update's latest version, link, notes and required flag.
 */
package app.dorlenix.vpn.ui

data class UpdateInfo(val latest: String, val url: String, val notes: String, val required: Boolean)
