/*
 * Login code reply: an ok flag, the code and its expires_in value.
 */
package app.dorlenix.vpn.api

data class LoginCodeResponse(
    val ok: Boolean = false,
    val code: String? = null,
    val expires_in: Int = 0
)
