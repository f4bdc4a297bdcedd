package app.dorlenix.vpn.vpn

import android.content.Context

/** Connection settings, kept in the app's SharedPreferences. */
class VpnSettings(context: Context) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var killSwitch: Boolean
        get() = prefs.getBoolean(KEY_KILL_SWITCH, false)
        set(value) = prefs.edit().putBoolean(KEY_KILL_SWITCH, value).apply()

    var autoReconnect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_RECONNECT, value).apply()

    var connectOnLaunch: Boolean
        get() = prefs.getBoolean(KEY_CONNECT_ON_LAUNCH, false)
        set(value) = prefs.edit().putBoolean(KEY_CONNECT_ON_LAUNCH, value).apply()

    var connectOnBoot: Boolean
        get() = prefs.getBoolean(KEY_CONNECT_ON_BOOT, false)
        set(value) = prefs.edit().putBoolean(KEY_CONNECT_ON_BOOT, value).apply()

    /** A preset id of [PRESETS], or [CUSTOM] for [dnsCustom]. */
    var dns: String
        get() = prefs.getString(KEY_DNS, null) ?: PRESETS.first().id
        set(value) = prefs.edit().putString(KEY_DNS, value).apply()

    var dnsCustom: String
        get() = prefs.getString(KEY_DNS_CUSTOM, null) ?: ""
        set(value) = prefs.edit().putString(KEY_DNS_CUSTOM, value).apply()

    /** Whether the tunnel was up when the app last stopped; a restore after reboot needs it. */
    var wasConnected: Boolean
        get() = prefs.getBoolean(KEY_WAS_CONNECTED, false)
        set(value) = prefs.edit().putBoolean(KEY_WAS_CONNECTED, value).apply()

    /** The DNS servers in use; an unknown id or an empty custom list falls back to the first preset. */
    val dnsServers: List<String>
        get() = if (dns == CUSTOM) {
            parseCustom(dnsCustom).ifEmpty { PRESETS.first().servers }
        } else {
            (PRESETS.firstOrNull { it.id == dns } ?: PRESETS.first()).servers
        }

    companion object {
        const val CUSTOM = "custom"

        val PRESETS = listOf(
            DnsPreset("cloudflare", "Cloudflare", listOf("1.1.1.1", "1.0.0.1")),
            DnsPreset("quad9", "Quad9", listOf("9.9.9.9", "149.112.112.112")),
        )

        private val separators = Regex("[,;\\s]+")

        /** The valid IPv4 addresses of a comma or space separated list, in their order. */
        fun parseCustom(text: String): List<String> =
            text.split(separators).filter(::isIpv4)

        fun titleFor(dns: String, custom: String): String =
            if (dns == CUSTOM) custom.ifBlank { "Свой DNS" }
            else (PRESETS.firstOrNull { it.id == dns } ?: PRESETS.first()).title

        private fun isIpv4(text: String): Boolean {
            val parts = text.split('.')
            return parts.size == 4 && parts.all { part ->
                part.length in 1..3 && part.all(Char::isDigit) && part.toInt() <= 255
            }
        }

        private const val FILE = "vpn_settings"
        private const val KEY_KILL_SWITCH = "kill_switch"
        private const val KEY_AUTO_RECONNECT = "auto_reconnect"
        private const val KEY_CONNECT_ON_LAUNCH = "connect_on_launch"
        private const val KEY_CONNECT_ON_BOOT = "connect_on_boot"
        private const val KEY_DNS = "dns"
        private const val KEY_DNS_CUSTOM = "dns_custom"
        private const val KEY_WAS_CONNECTED = "was_connected"
    }
}
