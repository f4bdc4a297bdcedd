package app.dorlenix.vpn.ui

/**
 * Платеж, который еще не подтвержден. url может отсутствовать (null).
 */
data class PendingPayment(val id: String, val url: String?, val planTitle: String)
