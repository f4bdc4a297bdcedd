/*
 * Assembles the core's config as a JSONObject tree and returns it as text indented by two spaces.
 * build creates the single VLESS user and the proxy outbound, takes its transport and security
 * block from streamSettings, and adds a local SOCKS inbound, the DNS list, and direct and block
 * outbounds. The proxy is placed first among the outbounds, so the core routes through it by
 * default. Optional link fields the server lacks are left out of the JSON instead of being written
 * as null.
 */
package app.dorlenix.vpn.vpn

import org.json.JSONArray
import org.json.JSONObject

/** Builds the Xray core's JSON config for one server. */
object XrayConfig {
    /**
     * Public, so other code can use the same port that the inbound listens on.
     */
    const val SOCKS_PORT = 10808

    /**
     * A SOCKS inbound on 127.0.0.1:[SOCKS_PORT] with UDP, a VLESS outbound to [address] (the
     * server's host, resolved) with the server's transport and security, direct and block
     * outbounds, and DNS through [dnsServers].
     */
    fun build(server: VlessServer, address: String, dnsServers: List<String>): String {
        // The user's encryption is always "none"; flow is added only when the link carried one.
        val user = JSONObject().put("id", server.uuid).put("encryption", "none")
        server.flow?.let { user.put("flow", it) }
        val proxy = JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject().put("address", address).put("port", server.port)
                            .put("users", JSONArray().put(user)),
                    ),
                ),
            )
            .put("streamSettings", streamSettings(server))

        // The DNS array holds dnsServers exactly as given, including when the list is empty; the
        // log level is fixed at warning.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", JSONArray(dnsServers)))
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("tag", "socks-in")
                        .put("listen", "127.0.0.1")
                        .put("port", SOCKS_PORT)
                        .put("protocol", "socks")
                        .put("settings", JSONObject().put("auth", "noauth").put("udp", true)),
                ),
            )
            .put(
                "outbounds",
                JSONArray()
                    .put(proxy)
                    .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                    .put(JSONObject().put("tag", "block").put("protocol", "blackhole")),
            )
            .toString(2)
    }

    private fun streamSettings(server: VlessServer): JSONObject {
        // network and security are copied verbatim. Only the values matched below get a settings
        // block, and any other value gets none.
        val stream = JSONObject().put("network", server.network).put("security", server.security)
        // The outbound dials the resolved address, so TLS names the host unless sni says otherwise.
        val serverName = server.sni ?: server.hostHeader ?: server.host
        when (server.security) {
            "tls" -> stream.put(
                "tlsSettings",
                JSONObject().put("serverName", serverName).putOpt("fingerprint", server.fp),
            )
            "reality" -> stream.put(
                "realitySettings",
                JSONObject()
                    .put("serverName", serverName)
                    .put("fingerprint", server.fp ?: "chrome")
                    .putOpt("publicKey", server.pbk)
                    .putOpt("shortId", server.sid),
            )
        }
        // ws and xhttp default their path to "/". A ws server without a host parameter still gets
        // an empty headers object, and grpc writes an empty serviceName when none is given. tcp
        // and any other unmatched network get no settings block.
        when (server.network) {
            "ws" -> stream.put(
                "wsSettings",
                JSONObject().put("path", server.path ?: "/")
                    .put("headers", JSONObject().putOpt("Host", server.hostHeader)),
            )
            "grpc" -> stream.put(
                "grpcSettings",
                JSONObject().put("serviceName", server.serviceName.orEmpty()),
            )
            "xhttp" -> stream.put(
                "xhttpSettings",
                JSONObject().put("path", server.path ?: "/")
                    .putOpt("host", server.hostHeader)
                    .putOpt("mode", server.mode),
            )
        }
        return stream
    }
}
