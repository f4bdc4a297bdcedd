/*
 * Sends JSON requests to the account API and downloads subscription text from any URL, running
 * each blocking HttpURLConnection call on the IO dispatcher. postJson and getJson both go through
 * request, which builds the URL from baseUrl, sets headers and an optional body, then parses the
 * reply into a JsonObject. A non-2xx status, or a 2xx reply that is not a JSON object, becomes an
 * ApiException.
 */
package app.dorlenix.vpn.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiClient {
    internal val userAgent = "DorlenixVPN-Android/1.4.0"
    private const val TIMEOUT_MS = 15_000

    /** The account API; the system property points runs and tests at another server. */
    private val baseUrl: String get() = System.getProperty("dorlenix.api.base", "https://api.vpnservice.example")

    /**
     * The body is serialized with toString; a null body writes no output and sends no
     * Content-Type.
     */
    suspend fun postJson(path: String, body: JsonObject? = null, token: String? = null): JsonObject =
        request("POST", path, body?.toString(), token)

    /**
     * timeoutMs sets both the connect and read timeouts for this call only.
     */
    suspend fun getJson(path: String, token: String? = null, timeoutMs: Int = TIMEOUT_MS): JsonObject =
        request("GET", path, null, token, timeoutMs)

    /** Скачивает тело подписки по произвольному URL. */
    suspend fun fetchSubscription(url: String, headers: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.apply {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("User-Agent", userAgent)
                    setRequestProperty("Accept", "*/*")
                    // Caller headers are set after the defaults, so a User-Agent or Accept entry
                    // replaces them.
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                }
                val code = c.responseCode
                if (code !in 200..299) throw ApiException(code, "Не удалось загрузить подписку ($code)")
                c.inputStream.bufferedReader().use { it.readText() }
            } finally {
                c.disconnect()
            }
        }

    private suspend fun request(
        method: String,
        path: String,
        body: String?,
        token: String?,
        timeoutMs: Int = TIMEOUT_MS,
    ): JsonObject = withContext(Dispatchers.IO) {
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                if (token != null) setRequestProperty("X-Session-Token", token)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body has to be written before responseCode is read, because reading the
                    // code sends the request.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = c.responseCode
            // errorStream can be null when the server sent no body, which is why the next line
            // uses safe calls.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }
            // An empty or non-object body gives null instead of throwing. For example, "[]" fails
            // asJsonObject and becomes null.
            val json = runCatching { JsonParser.parseString(raw ?: "").asJsonObject }.getOrNull()
            if (code !in 200..299) {
                // The server's text is used only when "error" is a primitive. {"error":"bad"}
                // gives "bad", while an object or a missing key falls back to the generic text
                // with the code.
                val msg = json?.get("error")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: "Ошибка сервера ($code)"
                throw ApiException(code, msg)
            }
            // A 2xx reply that did not parse also throws, and it keeps the success code. For
            // example, a 204 with an empty body gives ApiException(204, …).
            json ?: throw ApiException(code, "Сервер вернул неожиданный ответ")
        } finally {
            c.disconnect()
        }
    }
}
