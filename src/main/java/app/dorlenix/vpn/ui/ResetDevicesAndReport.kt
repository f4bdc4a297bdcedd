package app.dorlenix.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Resets all devices; any failure is passed to [AppViewModel.reportError]. */
internal fun CoroutineScope.resetDevicesAndReport(vm: AppViewModel): Job = launch {
    // Same handling as device removal: errors are reported rather than thrown.
    runCatching { vm.resetDevices() }.onFailure { vm.reportError(it) }
}
