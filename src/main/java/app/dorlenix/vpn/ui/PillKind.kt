/*
 * Enumerates three kinds, RED, GHOST and WHITE, visible only within this module.
 */
package app.dorlenix.vpn.ui

internal enum class PillKind { RED, GHOST, WHITE }
