/*
 * Holds a session result: a success flag, an optional token and an optional user.
 */
package app.dorlenix.vpn.api

data class SessionResponse(
    val ok: Boolean = false,
    val session_token: String? = null,
    val user: LoginUser? = null
)
