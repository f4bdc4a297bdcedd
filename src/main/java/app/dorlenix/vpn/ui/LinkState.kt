/*
 * Lists the three link states in order: OFF, BUSY, ON.
 */
package app.dorlenix.vpn.ui

enum class LinkState { OFF, BUSY, ON }
