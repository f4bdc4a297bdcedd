/*
 * Turns parsed subscription servers into country groups for display. groups walks the servers once
 * and derives a Place for each through placeFor, which reads a flag from the name or falls back to
 * a text label. It buckets servers by place key in first-seen order and keeps only allowed country
 * codes. Each group holds its top-ranked servers, and the groups are sorted by Russian collation
 * of their titles.
 */
package app.dorlenix.vpn.vpn

import java.text.Collator
import java.util.Locale

/**
 * Groups subscription servers into country cards.
 */
object ServerCatalog {
    private const val BYPASS_MARK = "обход"
    /**
     * Code point of regional indicator A, the base subtracted when turning flag symbols back into
     * letters.
     */
    private const val REGIONAL_A = 0x1F1E6
    const val UNKNOWN_FLAG = "🌐"

    /**
     * Only places with one of these country codes are shown.
     */
    private val allowedCountryCodes = setOf("DE", "EE", "LT", "NL", "PL", "TR")
    /**
     * Matches exactly two consecutive regional indicator symbols, which together form one flag.
     */
    private val flagPattern = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")
    /**
     * Checked in this order by labelOf, and each one found cuts the label at its first occurrence.
     */
    private val separators = listOf("·", "|", "•", "—", " - ", " – ")

    data class Group(
        val id: String,
        val title: String,
        val flag: String,
        /**
         * Servers of this place that share the best rank, in preference order.
         */
        val servers: List<VlessServer>
    )

    /**
     * Builds the list of allowed countries from the subscription entries, sorted by title.
     */
    fun groups(servers: List<VlessServer>): List<Group> {
        val order = mutableListOf<String>()
        val titles = LinkedHashMap<String, Place>()
        val grouped = LinkedHashMap<String, MutableList<VlessServer>>()

        servers.forEach { server ->
            val place = placeFor(server)
            // The first server seen for a place fixes its title, flag and position in order.
            if (place.key !in titles) {
                order += place.key
                titles[place.key] = place
            }
            grouped.getOrPut(place.key) { mutableListOf() } += server
        }

        val collator = Collator.getInstance(russian)
        // Keys built from labels start with "name:", so only places taken from a flag can pass
        // this filter.
        return order
            .filter { it in allowedCountryCodes }
            .mapNotNull { key ->
                val place = titles[key] ?: return@mapNotNull null
                val servers = grouped[key].orEmpty()
                // One server with BYPASS_MARK in its name, in any case, is enough to add the
                // suffix to the whole group's title.
                val bypass = servers.any { it.name.contains(BYPASS_MARK, ignoreCase = true) }
                Group(
                    key,
                    if (bypass) "${place.title} · LTE обход" else place.title,
                    place.flag,
                    bestConnections(servers)
                )
            }
            .sortedWith { left, right -> collator.compare(left.title, right.title) }
    }

    private data class Place(val key: String, val title: String, val flag: String)

    private fun placeFor(server: VlessServer): Place {
        flagPattern.find(server.name)?.let { match ->
            // Regional indicator symbols map to the letters A..Z
            val code = match.value.codePoints()
                .collect({ StringBuilder() }, { b, cp -> b.append((cp - REGIONAL_A + 'A'.code).toChar()) }, StringBuilder::append)
                .toString()
            // Gives the country name in Russian; an unknown code yields a blank name, so the raw
            // code is used.
            val title = Locale("", code).getDisplayCountry(russian).ifBlank { code }
            return Place(code, title, match.value)
        }
        val label = labelOf(server.name).ifEmpty { server.host }
        /**
         * The lowercased key merges labels that differ only in case, while the title keeps the
         * first spelling.
         */
        return Place("name:${label.lowercase()}", label, UNKNOWN_FLAG)
    }

    private fun labelOf(name: String): String {
        var label = name
        separators.forEach { separator ->
            val index = label.indexOf(separator)
            // For example, "Berlin | fast · 1" is cut at "·" and then at "|", giving "Berlin".
            if (index >= 0) label = label.substring(0, index)
        }
        return label.trim()
    }

    /**
     * Keeps only the servers that share the best rank, in preference order.
     */
    private fun bestConnections(servers: List<VlessServer>): List<VlessServer> {
        val ordered = sortedByPreference(servers)
        val best = ordered.firstOrNull() ?: return emptyList()
        // Every server tied with the first one is kept, and empty input gives an empty list.
        return ordered.filter { rank(it) == rank(best) }
    }

    /**
     * Orders servers by rank, keeping the subscription order within one rank.
     */
    private fun sortedByPreference(servers: List<VlessServer>): List<VlessServer> =
        servers.withIndex()
            .sortedWith(compareBy<IndexedValue<VlessServer>> { rank(it.value) }.thenBy { it.index })
            .map { it.value }

    /**
     * Lower ranks are preferred: Reality over TCP is 0, other Reality is 1, neither reality nor
     * tls is 2, and TLS is 3.
     */
    private fun rank(server: VlessServer): Int = when {
        server.security == "reality" && server.network == "tcp" -> 0
        server.security == "reality" -> 1
        server.security == "tls" -> 3
        else -> 2
    }

    private val russian = Locale("ru", "RU")
}

/**
 * Builds a label such as "Reality · TCP", and an unknown network is shown in uppercase.
 */
val VlessServer.protocolTitle: String
    get() {
        val profile = when (security) {
            "reality" -> "Reality"
            "tls" -> "TLS"
            else -> "Без TLS"
        }
        val transport = when (network) {
            "ws" -> "WebSocket"
            "tcp" -> "TCP"
            "grpc" -> "gRPC"
            "xhttp" -> "XHTTP"
            else -> network.uppercase()
        }
        return "$profile · $transport"
    }
