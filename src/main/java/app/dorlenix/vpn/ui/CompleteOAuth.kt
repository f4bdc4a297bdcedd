package app.dorlenix.vpn.ui

import app.dorlenix.vpn.api.ApiClient
import app.dorlenix.vpn.api.SupabaseAuth

import com.google.gson.JsonObject

// After OAuth return: exchange the code for an access token, then trade it for an app session.
internal class CompleteOAuth(
    private val pending: JsonObject,
    private val code: String,
    private val model: AppViewModel,
) {
    suspend fun run() {
        // `pending` must hold string entries "url", "key" and "verifier". A missing entry throws.
        val cfg = SupabaseAuth.Config(
            pending["url"].asString,
            pending["key"].asString,
        )
        val token = SupabaseAuth.exchangeCode(cfg, code, pending["verifier"].asString)
        // The session is saved only after both exchanges succeed. Exceptions from either call
        // propagate to the caller.
        model.saveSession(ApiClient.postJson("/api/v1/app/auth/supabase", model.obj("access_token" to token)))
    }
}
