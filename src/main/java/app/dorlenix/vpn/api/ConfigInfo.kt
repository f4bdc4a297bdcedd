/*
 * Three optional string settings, each of which is null when not given.
 */
package app.dorlenix.vpn.api

data class ConfigInfo(
    val bot_username: String? = null,
    val support_username: String? = null,
    val channel_url: String? = null,
)
