/*
 * Passes each connect-on-launch toggle value unchanged to the view model setter.
 */
package app.dorlenix.vpn.ui

private class ConnectOnLaunchSetter(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.setConnectOnLaunch(value)
    }
}
