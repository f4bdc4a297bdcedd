/*
 * User pair of telegram_id, defaulting to 0, and a nullable first_name.
 */
package app.dorlenix.vpn.api

data class LoginUser(
    val telegram_id: Long = 0,
    val first_name: String? = null
)
