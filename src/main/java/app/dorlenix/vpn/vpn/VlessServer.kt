package app.dorlenix.vpn.vpn

/**
 * One server of the subscription, as its vless:// link gives it. [network] is the link's "type"
 * and [hostHeader] its "host" parameter.
 */
data class VlessServer(
    val uuid: String,
    val host: String,
    val port: Int,
    val name: String,
    val security: String = "none",
    val network: String = "tcp",
    val sni: String? = null,
    val fp: String? = null,
    val pbk: String? = null,
    val sid: String? = null,
    val flow: String? = null,
    val path: String? = null,
    val hostHeader: String? = null,
    val serviceName: String? = null,
    val mode: String? = null,
)
