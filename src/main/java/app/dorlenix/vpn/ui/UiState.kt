/*
 * Holds the UI's whole screen state as one immutable value: auth progress, loading flags, fetched
 * data, server groups, connection phase, payment, devices, tab, preferences, IP and update
 * details. The defaults describe a logged-out user on the login stage with nothing loaded. The
 * getters below recompute from stored fields on every read.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.api.DeviceInfo
import app.dorlenix.vpn.api.WebAppData
import app.dorlenix.vpn.vpn.ServerCatalog

/**
 * As a data class, updates go through copy(), so each change gives a new instance compared by
 * value.
 */
data class UiState(
    val loggedIn: Boolean = false,
    val authStage: AuthStage = AuthStage.LOGIN,
    val authEmail: String? = null,
    val authLogin: String? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val hasLoaded: Boolean = false,
    val info: String? = null,
    val message: String? = null,
    val notice: String? = null,
    val data: WebAppData? = null,
    val groups: List<ServerCatalog.Group> = emptyList(),
    val selectedGroupId: String? = null,
    val phase: ConnectPhase = ConnectPhase.IDLE,
    val activeServerName: String? = null,
    val connectingSince: Long? = null,
    val connectedSince: Long? = null,
    val pendingPayment: PendingPayment? = null,
    val paymentCheck: PaymentCheck = PaymentCheck.IDLE,
    val devices: List<DeviceInfo> = emptyList(),
    val deviceLimit: Int = 0,
    val devicesLoading: Boolean = false,
    val devicesLoaded: Boolean = false,
    val devicesError: String? = null,
    val tab: MainTab = MainTab.VPN,
    val prefs: VpnPrefs = VpnPrefs(),
    val ip: IpInfo? = null,
    val ipChecking: Boolean = false,
    val update: UpdateInfo? = null,
) {
    /**
     * A null anywhere in the chain gives false.
     */
    val hasSubscription
        get() = data?.subscription?.is_active == true
    /**
     * Gives null when selectedGroupId is null or matches no group; with duplicate ids the first
     * one wins.
     */
    val selectedGroup
        get() = groups.firstOrNull { it.id == selectedGroupId }

    /** Имя пользователя из профиля, если оно не пустое и не похоже на email. */
    val profileName: String?
        get() = data?.user?.first_name?.trim()?.takeIf { it.isNotEmpty() && !it.contains("@") }
}
