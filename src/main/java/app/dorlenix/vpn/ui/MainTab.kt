package app.dorlenix.vpn.ui

/**
 * Names the four main tabs, in order: VPN, PLANS, DEVICES, PROFILE.
 */
enum class MainTab { VPN, PLANS, DEVICES, PROFILE }
