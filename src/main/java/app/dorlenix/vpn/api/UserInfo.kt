/*
 * Holds a user's identity, balance and trial flag, and every property has a default.
 */
package app.dorlenix.vpn.api

data class UserInfo(
    val telegram_id: Long = 0,
    val first_name: String? = null,
    val balance_rub: Double = 0.0,
    val has_used_trial: Boolean = false,
    val avatar_url: String? = null
)
