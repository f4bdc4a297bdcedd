/*
 * Passes each connect-on-boot toggle value unchanged to the view model setter.
 */
package app.dorlenix.vpn.ui

private class ConnectOnBootSetter(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.setConnectOnBoot(value)
    }
}
