/*
 * Gson-parsed device record, with getKey picking one identifier.
 */
package app.dorlenix.vpn.api

import com.google.gson.JsonElement

data class DeviceInfo(
    val id: JsonElement? = null,
    val hwid: String? = null,
    val name: String? = null,
    val platform: String? = null,
    val created_at: String? = null,
    val is_hwid: Boolean = false
) {
    /**
     * A null or empty hwid falls back to a primitive id (42 gives "42"); otherwise it returns an
     * empty string.
     */
    fun getKey(): String = hwid?.takeIf { it.isNotEmpty() } ?: (id?.let { if (it.isJsonPrimitive) it.asString else null } ?: "")
}
