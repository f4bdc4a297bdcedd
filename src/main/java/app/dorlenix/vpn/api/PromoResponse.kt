/*
 * Promo reply: an ok flag plus an optional message string.
 */
package app.dorlenix.vpn.api

data class PromoResponse(
    val ok: Boolean = false,
    val message: String? = null
)
