package app.dorlenix.vpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

/** Поднимает VPN после перезагрузки телефона или обновления приложения,
 *  если включён автозапуск и VPN был активен */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Every other broadcast is ignored; only boot and app replacement can trigger a restore.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        val settings = VpnSettings(context)
        if (!settings.connectOnBoot || !settings.wasConnected) return
        // Если разрешение на VPN ещё не дано — подключаться не пытаемся.
        if (VpnService.prepare(context) != null) return
        // Journal may not be initialised in this process yet; a repeated init does nothing.
        Journal.init(context)
        Journal.add("info", "Телефон перезагружен, подключаемся")
        VpnController.restore(context)
    }
}
