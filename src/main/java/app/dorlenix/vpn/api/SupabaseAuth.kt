/*
 * Runs a Supabase PKCE sign-in whose steps the caller must put in order. loadConfig fetches the
 * project url and key, pkce makes a fresh verifier/challenge pair, and authorizeUrl builds the
 * browser URL from the config and challenge; checkProviderEnabled can probe that URL before it is
 * opened. When the redirect returns, isCallback recognises it, and exchangeCode trades the
 * returned code plus the same verifier for an access token. The caller must keep the verifier
 * across the browser round trip. Failures reach the caller as ApiException with a user-facing
 * message.
 */
package app.dorlenix.vpn.api

import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Вход через Supabase OAuth:
//
//  1. Конфиг (url + anon key) — GET /api/v1/app/auth/providers, поле "supabase".
//  2. Supabase GoTrue: authorize со scheme-диплинком DorlenixVPN в redirect_to → code.
//  3. code + PKCE verifier → POST {supabase}/auth/v1/token?grant_type=pkce → JWT.
//
// code_verifier/challenge — base64url без padding; pkce() каждый раз создаёт новую пару.
object SupabaseAuth {

    /**
     * Passed as redirect_to and checked by isCallback, which compares only its scheme and host.
     */
    const val REDIRECT_URI = "app.dorlenix.vpn://auth-callback"

    data class Config(val url: String, val key: String)

    data class Pkce(val verifier: String, val challenge: String)

    // Значения-заготовки на случай, если бэкенд не отдаёт поле "supabase".
    val DEFAULT = Config(
        url = "",
        key = "",
    )

    /**
     * 48 random bytes encode to a 64-character verifier (48 × 4 / 3, so no padding is needed),
     * within the 43–128 length PKCE allows. The challenge is the SHA-256 of the verifier's ASCII
     * text, encoded the same way, which matches the S256 method requested in authorizeUrl.
     */
    fun pkce(random: SecureRandom = SecureRandom()): Pkce {
        val bytes = ByteArray(48).also(random::nextBytes)
        val verifier = b64url(bytes)
        val challenge = b64url(MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII)))
        return Pkce(verifier, challenge)
    }

    /**
     * The challenge must come from the same Pkce whose verifier is later passed to exchangeCode.
     * The prompt parameter is added only when the provider string is exactly "google".
     */
    fun authorizeUrl(config: Config, provider: String, challenge: String): Uri =
        Uri.parse("${config.url}/auth/v1/authorize").buildUpon()
            .appendQueryParameter("provider", provider)
            .appendQueryParameter("redirect_to", REDIRECT_URI)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .apply { if (provider == "google") appendQueryParameter("prompt", "select_account") }
            .build()

    fun isCallback(data: Uri?): Boolean =
        data != null && data.scheme == Uri.parse(REDIRECT_URI).scheme && data.host == Uri.parse(REDIRECT_URI).host

    // При любой ошибке (сеть в том числе) или пустых url/key — встроенные значения.
    suspend fun loadConfig(): Config = try {
        val root = ApiClient.getJson("/api/v1/app/auth/providers", timeoutMs = 8_000)
        // A missing supabase member gives null here and ends in DEFAULT through the blank check. A
        // member of another JSON type throws and lands in the catch.
        val supa = root.getAsJsonObject("supabase")
        val url = supa?.get("url")?.asString
        val key = supa?.get("key")?.asString
        // Both values must be non-blank; if one is blank, the other is discarded as well.
        if (url.isNullOrBlank() || key.isNullOrBlank()) DEFAULT else Config(url, key)
    } catch (_: Exception) {
        DEFAULT
    }

    // Редирект (3xx) означает, что провайдер включён; иначе по тексту ответа
    // строим ApiException с понятным сообщением.
    suspend fun checkProviderEnabled(authorizeUrl: Uri, provider: String) {
        withContext(Dispatchers.IO) {
            val conn = URL(authorizeUrl.toString()).openConnection() as HttpURLConnection
            try {
                // Redirects must not be followed, or the 3xx that signals an enabled provider
                // would be replaced by the status of the provider's page.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                val code = conn.responseCode
                // Any 3xx counts as enabled, e.g. a 302 to the provider's login page.
                if (code in 300..399) return@withContext
                // Only errorStream is read, so a 2xx reply leaves the body empty and ends in the
                // generic message.
                val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Any provider other than "apple" is named Google in the message.
                val known = if (provider == "apple") "Apple" else "Google"
                when {
                    body.contains("not enabled", ignoreCase = true) ||
                        body.contains("Unsupported provider", ignoreCase = true) ->
                        throw ApiException(code, "Вход через $known пока не включён")
                    body.contains("redirect", ignoreCase = true) ->
                        throw ApiException(code, "Адрес возврата не разрешён в настройках входа")
                    else ->
                        throw ApiException(code, "Сервер входа не ответил, попробуйте позже")
                }
            } catch (e: IOException) {
                // Keeps the specific messages thrown inside the try from being replaced by the
                // generic no-connection message.
                if (e is ApiException) throw e
                throw ApiException(0, "Нет связи с сервером входа")
            } finally {
                conn.disconnect()
            }
        }
    }

    // Бросает ApiException с человеческим сообщением, а не возвращает null.
    suspend fun exchangeCode(config: Config, code: String, verifier: String): String =
        withContext(Dispatchers.IO) {
            val conn = URL("${config.url}/auth/v1/token?grant_type=pkce")
                .openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.doOutput = true
                conn.setRequestProperty("apikey", config.key)
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The verifier written here must be the one whose challenge went into
                // authorizeUrl.
                conn.outputStream.use {
                    it.write(JsonObject().apply {
                        addProperty("auth_code", code)
                        addProperty("code_verifier", verifier)
                    }.toString().toByteArray(Charsets.UTF_8))
                }
                val status = conn.responseCode
                // Error statuses are read from errorStream so the server's error JSON can still
                // supply the message.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A body that is not a JSON object becomes null instead of throwing, which leads
                // to the fallback message.
                val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
                val token = json?.get("access_token")?.takeIf { !it.isJsonNull }?.asString
                // A 2xx reply without a non-blank access_token also fails, e.g. status 200 is
                // passed into the exception.
                if (status !in 200..299 || token.isNullOrBlank()) {
                    // error_description takes precedence over msg, and the generic text is used
                    // only when neither is present.
                    val msg = json?.get("error_description")?.takeIf { !it.isJsonNull }?.asString
                        ?: json?.get("msg")?.takeIf { !it.isJsonNull }?.asString
                        ?: "Не удалось завершить вход"
                    throw ApiException(status, msg)
                }
                token
            } catch (e: IOException) {
                if (e is ApiException) throw e
                throw ApiException(0, "Нет связи с сервером входа")
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Uses the URL-safe alphabet without '=' padding, the form both the verifier and the challenge
     * use.
     */
    private fun b64url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
