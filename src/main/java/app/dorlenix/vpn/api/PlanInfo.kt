/*
 * Plan entry: a Double price in rubles, duration in days, traffic and device limits, and a
 * popularity flag.
 */
package app.dorlenix.vpn.api

data class PlanInfo(
    val id: Int = 0,
    val name: String? = null,
    val duration_days: Int = 0,
    val price_rub: Double = 0.0,
    val discount_label: String? = null,
    val is_popular: Boolean = false,
    val access_mode: String? = null,
    val traffic_limit_gb: Int = 0,
    val device_limit: Int = 0
)
