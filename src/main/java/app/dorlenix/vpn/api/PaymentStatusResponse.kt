/*
 * Payment check reply: an ok flag, an is_paid flag and optional status text.
 */
package app.dorlenix.vpn.api

data class PaymentStatusResponse(
    val ok: Boolean = false,
    val is_paid: Boolean = false,
    val status: String? = null
)
