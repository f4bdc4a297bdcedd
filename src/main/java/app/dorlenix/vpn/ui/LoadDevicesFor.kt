/*
 * Launches vm.loadDevices in the receiver scope and returns its Job. Errors are not caught here.
 */
package app.dorlenix.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadDevicesFor(vm: AppViewModel): Job = launch {
    vm.loadDevices()
}
