/*
 * Carries a subscription's status, expiry, traffic and device figures and server details, with
 * every property defaulting to false, zero or null, so an omitted value reads as inactive or
 * empty.
 */
package app.dorlenix.vpn.api

data class SubscriptionInfo(
    val is_active: Boolean = false,
    val status: String? = null,
    val status_label: String? = null,
    val days_left: Int = 0,
    val expires_at: String? = null,
    val is_bypass: Boolean = false,
    val tier_label: String? = null,
    val subscription_url: String? = null,
    val traffic_limit_gb: Int = 0,
    val traffic_used_mb: Double = 0.0,
    val device_limit: Int = 0,
    val devices_count: Int = 0,
    val server_name: String? = null,
    val server_flag: String? = null
)
