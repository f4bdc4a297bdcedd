/*
 * Keeps session values (token, device id, pending OAuth value, account and subscription caches,
 * last tunnel config and server name) in SharedPreferences, preferring an encrypted file. The
 * store is opened once at construction. Each property then reads straight from it and writes
 * through apply. The device id is created on first read and is kept by clear.
 */
package app.dorlenix.vpn.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID

/**
 * Session data at rest. Uses Jetpack Security EncryptedSharedPreferences (AES256-GCM),
 * falling back to private plain SharedPreferences if the encrypted store cannot be opened.
 */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences = openPrefs(context)

    /**
     * Makes at most two attempts at the encrypted file, deleting it after each failure so the
     * second attempt starts on an empty file; if both fail, a plain private file under another
     * name is returned, so values saved in the encrypted file are not seen there.
     */
    private fun openPrefs(context: Context): SharedPreferences {
        repeat(2) { attempt ->
            try {
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                // Because repeat is inline, this return leaves openPrefs itself and ends the
                // attempts.
                return EncryptedSharedPreferences.create(
                    FILE_NAME,
                    masterKey,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                Log.w(TAG, "Encrypted store failed (attempt ${attempt + 1})", e)
                context.deleteSharedPreferences(FILE_NAME)
            }
        }
        return context.getSharedPreferences(FALLBACK_FILE_NAME, Context.MODE_PRIVATE)
    }

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /**
     * The first read stores a fresh random UUID; later reads return that stored value.
     */
    val hwid: String
        get() = prefs.getString(KEY_HWID, null) ?: UUID.randomUUID().toString().also { generated ->
            prefs.edit().putString(KEY_HWID, generated).apply()
        }

    var pendingOAuth: String?
        get() = prefs.getString(KEY_PENDING_OAUTH, null)
        set(value) = prefs.edit().putString(KEY_PENDING_OAUTH, value).apply()

    var accountCache: String?
        get() = prefs.getString(KEY_ACCOUNT_CACHE, null)
        set(value) = prefs.edit().putString(KEY_ACCOUNT_CACHE, value).apply()

    var subscriptionCache: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_CACHE, null)
        set(value) = prefs.edit().putString(KEY_SUBSCRIPTION_CACHE, value).apply()

    var lastTunnelConfig: String?
        get() = prefs.getString(KEY_LAST_TUNNEL, null)
        set(value) = prefs.edit().putString(KEY_LAST_TUNNEL, value).apply()

    var lastServerName: String?
        get() = prefs.getString(KEY_LAST_SERVER, null)
        set(value) = prefs.edit().putString(KEY_LAST_SERVER, value).apply()

    fun clear() {
        // Read first so a missing id is generated before clearing; the editor applies clear before
        // the put, so the id survives.
        val stableHwid = hwid
        prefs.edit().clear().putString(KEY_HWID, stableHwid).apply()
    }

    private companion object {
        const val TAG = "SessionStore"
        const val FILE_NAME = "dorlenix_session"
        const val FALLBACK_FILE_NAME = "dorlenix_session_private"
        const val KEY_TOKEN = "session_token"
        const val KEY_HWID = "device_hwid"
        const val KEY_PENDING_OAUTH = "pending_oauth"
        const val KEY_ACCOUNT_CACHE = "account_cache"
        const val KEY_SUBSCRIPTION_CACHE = "subscription_cache"
        const val KEY_LAST_TUNNEL = "last_tunnel_config"
        const val KEY_LAST_SERVER = "last_server_name"
    }
}
