package app.dorlenix.vpn.ui

import app.dorlenix.vpn.api.DeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Removes [device]; any failure is passed to [AppViewModel.reportError]. */
internal fun CoroutineScope.removeDeviceAndReport(vm: AppViewModel, device: DeviceInfo): Job = launch {
    // The failure is reported instead of being rethrown, so the calling scope is not cancelled.
    runCatching { vm.removeDevice(device) }.onFailure { vm.reportError(it) }
}
