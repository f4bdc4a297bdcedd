package app.dorlenix.vpn.vpn

import java.util.Base64

object Subscription {

    /** Понимает и plain-текст, и base64-подписку. */
    fun parse(body: String): List<VlessServer> {
        val text = body.trim()
        val decoded = if (text.contains("vless://", ignoreCase = true)) text else decodeBase64(text)
        return decoded.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://", ignoreCase = true) }
            .mapNotNull { VlessParser.parse(it) }
            .toList()
    }

    private fun decodeBase64(raw: String): String {
        val cleaned = raw.filterNot { it.isWhitespace() }
        val normalized = cleaned.replace('-', '+').replace('_', '/')
        // Pads to a multiple of four, so length 10 gets two "=" and length 8 gets none.
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        return try {
            String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            "" // не base64 — пустая строка
        }
    }
}
