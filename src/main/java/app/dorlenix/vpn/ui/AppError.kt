/*
 * Exception type carrying only a message, with no cause attached.
 */
package app.dorlenix.vpn.ui

class AppError(message: String) : Exception(message)
