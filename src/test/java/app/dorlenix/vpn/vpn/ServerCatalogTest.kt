/*
 * Checks ServerCatalog.groups. Links are grouped by country flag, only some countries form groups,
 * and groups sort by Russian title. Within a group, only the servers of the best security and
 * transport rank stay, in subscription order.
 */
package app.dorlenix.vpn.vpn

import app.dorlenix.vpn.vlessLink
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerCatalogTest {
    private fun server(link: String) = VlessParser.parse(link)!!

    @Test
    fun groupsAllowedCountriesByFlagSortedByRussianTitle() {
        // The US link forms no group, and the flagless Berlin link forms none of its own. The DE
        // group holds a server with обход in its name, so its title must end in LTE обход.
        val groups = ServerCatalog.groups(
            listOf(
                server(vlessLink("🇹🇷", "Istanbul")),
                server(vlessLink("🇺🇸", "Dallas")),
                server("vless://id@10.0.0.1:443?security=reality#Berlin"),
                server(vlessLink("🇩🇪", "Berlin")),
                server(vlessLink("🇩🇪", "Frankfurt обход")),
            ),
        )
        assertEquals(listOf("DE", "TR"), groups.map { it.id })
        assertEquals(listOf("Германия · LTE обход", "Турция"), groups.map { it.title })
        assertEquals("🇩🇪", groups[0].flag)
    }

    @Test
    fun keepsOnlyTheBestRankInSubscriptionOrder() {
        val tls = server(vlessLink("🇳🇱", "tls", security = "tls"))
        val plain = server(vlessLink("🇳🇱", "plain", security = "none"))
        val realityWs = server(vlessLink("🇳🇱", "ws", network = "ws"))
        val realityTcpA = server(vlessLink("🇳🇱", "a"))
        val realityTcpB = server(vlessLink("🇳🇱", "b"))
        // The three checks show the ranking: reality over TCP beats reality over WebSocket, which
        // beats security none, which beats TLS.
        assertEquals(
            listOf(realityTcpA, realityTcpB),
            ServerCatalog.groups(listOf(tls, plain, realityWs, realityTcpA, realityTcpB)).single().servers,
        )
        assertEquals(listOf(plain), ServerCatalog.groups(listOf(tls, plain)).single().servers)
        assertEquals(listOf(realityWs), ServerCatalog.groups(listOf(tls, plain, realityWs)).single().servers)
    }
}
