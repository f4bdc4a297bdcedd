/*
 * Forwards each kill-switch toggle value straight to the view model's setter.
 */
package app.dorlenix.vpn.ui

private class KillSwitchSetter(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.setKillSwitch(value)
    }
}
