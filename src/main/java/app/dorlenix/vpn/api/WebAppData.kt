/*
 * Bundles user, token, subscription, plans and config, each nullable and null by default.
 */
package app.dorlenix.vpn.api

data class WebAppData(
    val user: UserInfo? = null,
    val session_token: String? = null,
    val subscription: SubscriptionInfo? = null,
    val plans: List<PlanInfo>? = null,
    val config: ConfigInfo? = null
)
