/*
 * Checks the JSON that XrayConfig.build produces from a server, the address its host resolved to
 * and a DNS list. The config must hold a local SOCKS inbound with UDP, a VLESS outbound followed
 * by freedom and blackhole, stream settings chosen by security and network, and the given DNS
 * servers in order.
 */
package app.dorlenix.vpn.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
    private val reality = VlessServer(
        uuid = "uuid-1", host = "nl.example.net", port = 443, name = "NL",
        security = "reality", network = "tcp", sni = "www.example.com", pbk = "pub", sid = "ab",
        flow = "xtls-rprx-vision",
    )

    @Test
    fun socksInboundAndVlessOutboundToTheResolvedAddress() {
        // The second argument is the resolved IP. It, not the host name, must appear as the vnext
        // address.
        val config = JSONObject(XrayConfig.build(reality, "203.0.113.7", listOf("9.9.9.9", "149.112.112.112")))

        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("socks", inbound.getString("protocol"))
        assertEquals("127.0.0.1", inbound.getString("listen"))
        // SOCKS must listen on loopback port 10808.
        assertEquals(10808, inbound.getInt("port"))
        assertTrue(inbound.getJSONObject("settings").getBoolean("udp"))

        val outbounds = config.getJSONArray("outbounds")
        val proxy = outbounds.getJSONObject(0)
        assertEquals("vless", proxy.getString("protocol"))
        val vnext = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("203.0.113.7", vnext.getString("address"))
        assertEquals(443, vnext.getInt("port"))
        val user = vnext.getJSONArray("users").getJSONObject(0)
        assertEquals("uuid-1", user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        // The outbound order is fixed: the proxy at index 0, then freedom and blackhole.
        assertEquals(listOf("freedom", "blackhole"), (1..2).map { outbounds.getJSONObject(it).getString("protocol") })

        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("tcp", stream.getString("network"))
        val settings = stream.getJSONObject("realitySettings")
        assertEquals("www.example.com", settings.getString("serverName"))
        assertEquals("pub", settings.getString("publicKey"))
        assertEquals("ab", settings.getString("shortId"))

        val dns = config.getJSONObject("dns").getJSONArray("servers")
        assertEquals(listOf("9.9.9.9", "149.112.112.112"), (0 until dns.length()).map(dns::getString))
    }

    @Test
    fun tlsOverWebSocketNamesTheHostInsteadOfTheAddress() {
        // A copy using TLS over WebSocket, with no sni, reality keys or flow.
        val ws = reality.copy(security = "tls", network = "ws", sni = null, pbk = null, sid = null, flow = null, path = "/ws")
        val proxy = JSONObject(XrayConfig.build(ws, "203.0.113.7", listOf("1.1.1.1")))
            .getJSONArray("outbounds").getJSONObject(0)
        val user = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            .getJSONArray("users").getJSONObject(0)
        // A null flow must leave the key out of the user object rather than write an empty value.
        assertFalse(user.has("flow"))
        val stream = proxy.getJSONObject("streamSettings")
        // With sni null, tlsSettings.serverName falls back to the server's host name.
        assertEquals("nl.example.net", stream.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        // Reality settings must be left out when security is TLS.
        assertFalse(stream.has("realitySettings"))
    }
}
