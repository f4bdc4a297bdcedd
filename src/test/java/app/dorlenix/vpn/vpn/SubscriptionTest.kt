/*
 * Checks Subscription.parse on a body of vless links, given either as plain text or as base64.
 * Lines that are not links are skipped, and a body that is neither form gives no servers.
 */
package app.dorlenix.vpn.vpn

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionTest {
    /**
     * One body mixes CRLF endings, a line that is not a link and leading spaces; only h1 and h2
     * must come out.
     */
    private val links = "vless://a@h1:443?security=tls#🇩🇪 one\r\nnot a link\n  vless://b@h2:8443#🇳🇱 two\n"

    @Test
    fun readsPlainAndBase64BodiesAlike() {
        val plain = Subscription.parse(links)
        assertEquals(listOf("h1", "h2"), plain.map { it.host })
        // URL-safe alphabet, no padding and line breaks inside the base64 text.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(links.toByteArray())
        // Guards that the sample really exercises the URL-safe or unpadded case.
        assertTrue(encoded.contains('-') || encoded.contains('_') || encoded.length % 4 != 0)
        assertEquals(plain, Subscription.parse(encoded.chunked(20).joinToString("\n")))
    }

    @Test
    fun bodyThatIsNeitherGivesNoServers() {
        assertEquals(emptyList<VlessServer>(), Subscription.parse("<html>502 Bad Gateway</html>"))
        assertEquals(emptyList<VlessServer>(), Subscription.parse(""))
    }
}
