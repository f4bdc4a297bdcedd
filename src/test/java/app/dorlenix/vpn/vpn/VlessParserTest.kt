/*
 * Checks VlessParser.parse field by field. Query parameters map onto server fields, the fragment
 * becomes the percent-decoded name, and IPv6 brackets are stripped. A missing security defaults to
 * none and a missing name to an empty string. A link without the vless scheme, a user id or a port
 * of 1 or more gives null.
 */
package app.dorlenix.vpn.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VlessParserTest {
    @Test
    fun readsEveryPartOfALink() {
        val server = VlessParser.parse(
            "vless://0f1e-42@de1.example.net:443?security=reality&type=tcp&sni=www.example.com" +
                "&fp=chrome&pbk=KEY+1&sid=ab12&flow=xtls-rprx-vision#%F0%9F%87%A9%F0%9F%87%AA%20Berlin",
        )!!
        assertEquals("0f1e-42", server.uuid)
        assertEquals("de1.example.net", server.host)
        assertEquals(443, server.port)
        assertEquals("🇩🇪 Berlin", server.name)
        assertEquals("reality", server.security)
        assertEquals("tcp", server.network)
        assertEquals("www.example.com", server.sni)
        assertEquals("chrome", server.fp)
        // A plus in a query value must stay a plus and not be read as a space.
        assertEquals("KEY+1", server.pbk)
        assertEquals("ab12", server.sid)
        assertEquals("xtls-rprx-vision", server.flow)
    }

    @Test
    fun transportParametersAndDefaults() {
        val ws = VlessParser.parse("vless://id@[2001:db8::1]:8443/?type=ws&path=%2Fws&host=cdn.example.net")!!
        assertEquals("2001:db8::1", ws.host)
        assertEquals(8443, ws.port)
        assertEquals("ws", ws.network)
        assertEquals("/ws", ws.path)
        assertEquals("cdn.example.net", ws.hostHeader)
        assertEquals("none", ws.security)
        assertEquals("", ws.name)

        val grpc = VlessParser.parse("vless://id@h.example:443?type=grpc&serviceName=svc&mode=multi&security=tls")!!
        assertEquals("svc", grpc.serviceName)
        assertEquals("multi", grpc.mode)
        assertEquals("tls", grpc.security)
    }

    @Test
    fun refusesIncompleteLinks() {
        // The null cases in turn: another scheme, no id before @, no port, port 0, and a port that
        // is not a number.
        assertNull(VlessParser.parse("vmess://id@host:443"))
        assertNull(VlessParser.parse("vless://host:443"))
        assertNull(VlessParser.parse("vless://id@host"))
        assertNull(VlessParser.parse("vless://id@host:0"))
        assertNull(VlessParser.parse("vless://id@host:port#x"))
    }
}
