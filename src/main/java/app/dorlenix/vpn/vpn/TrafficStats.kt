package app.dorlenix.vpn.vpn

/** Переданные байты и скорость в обе стороны. */
data class TrafficStats(
    val upBytes: Long = 0,
    val downBytes: Long = 0,
    val upSpeed: Long = 0,
    val downSpeed: Long = 0,
)
