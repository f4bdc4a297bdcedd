/*
 * Splits a vless link by its delimiters in a fixed order. Everything after the first '#' becomes
 * the decoded, trimmed name. Before that, the part up to the first '?' is the authority and the
 * rest is the query. The authority splits at its last '@' into uuid and host:port, and then at its
 * last ':' into host and port. Query pairs are percent-decoded into a map, and empty values count
 * as absent.
 */
package app.dorlenix.vpn.vpn

import java.net.URLDecoder

/** Reads vless://uuid@host:port?query#name links. */
object VlessParser {

    /** Null for anything that is not a complete vless link. */
    fun parse(link: String): VlessServer? {
        val text = link.trim()
        if (!text.startsWith(SCHEME, ignoreCase = true)) return null
        val rest = text.substring(SCHEME.length)
        val hash = rest.indexOf('#')
        val name = if (hash >= 0) decode(rest.substring(hash + 1)).trim() else ""
        val main = if (hash >= 0) rest.substring(0, hash) else rest
        val question = main.indexOf('?')
        val authority = (if (question >= 0) main.substring(0, question) else main).trimEnd('/')
        val query = if (question >= 0) main.substring(question + 1) else ""

        // Because the last '@' is used, an '@' inside the uuid part stays in the uuid. An '@' at
        // index 0 means an empty uuid and rejects the link.
        val at = authority.lastIndexOf('@')
        if (at <= 0) return null
        val uuid = decode(authority.substring(0, at))
        val hostPort = authority.substring(at + 1)
        val colon = hostPort.lastIndexOf(':')
        if (colon <= 0) return null
        // An IPv6 host comes in brackets.
        val host = hostPort.substring(0, colon).removeSurrounding("[", "]")
        // The port must parse and fall within 1..65535. Taking the last colon lets "[::1]:443"
        // give host ::1 and port 443.
        val port = hostPort.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        if (host.isEmpty()) return null

        // A repeated key keeps its last value, since associate overwrites earlier ones. A key with
        // no '=' maps to an empty string, which param then treats as missing.
        val params = query.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val eq = pair.indexOf('=')
            if (eq < 0) decode(pair) to "" else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
        }
        fun param(key: String) = params[key]?.takeIf { it.isNotEmpty() }

        return VlessServer(
            uuid = uuid,
            host = host,
            port = port,
            name = name,
            security = param("security") ?: "none",
            network = param("type") ?: "tcp",
            sni = param("sni"),
            fp = param("fp"),
            pbk = param("pbk"),
            sid = param("sid"),
            flow = param("flow"),
            path = param("path"),
            hostHeader = param("host"),
            serviceName = param("serviceName"),
            mode = param("mode"),
        )
    }

    // A '+' stays a '+': links encode spaces as %20. Broken escapes keep the raw text.
    private fun decode(text: String): String =
        runCatching { URLDecoder.decode(text.replace("+", "%2B"), "UTF-8") }.getOrDefault(text)

    private const val SCHEME = "vless://"
}
