/*
 * Reply carrying an ok flag and an optional name string.
 */
package app.dorlenix.vpn.api

data class NameResponse(
    val ok: Boolean = false,
    val name: String? = null
)
