/*
 * A purchase reply with a status flag, payment fields and error texts, where every field has a
 * default.
 */
package app.dorlenix.vpn.api

data class BuyResponse(
    val ok: Boolean = false,
    val pay_url: String? = null,
    val payment_id: String? = null,
    val error: String? = null,
    val message: String? = null,
)
