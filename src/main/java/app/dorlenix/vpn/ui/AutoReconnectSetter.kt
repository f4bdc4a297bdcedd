/*
 * Passes each auto-reconnect toggle value unchanged to the view model setter.
 */
package app.dorlenix.vpn.ui

private class AutoReconnectSetter(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.setAutoReconnect(value)
    }
}
