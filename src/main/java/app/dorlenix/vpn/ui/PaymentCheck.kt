package app.dorlenix.vpn.ui

/**
 * Lists the four payment check states, beginning with IDLE.
 */
enum class PaymentCheck { IDLE, CHECKING, WAITING, FAILED }
