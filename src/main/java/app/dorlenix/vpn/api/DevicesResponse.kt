/*
 * Device list reply carrying the device limit and the count already used.
 */
package app.dorlenix.vpn.api

data class DevicesResponse(
    val ok: Boolean = false,
    val devices: List<DeviceInfo>? = null,
    val device_limit: Int = 0,
    val used_count: Int = 0
)
