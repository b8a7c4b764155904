package ro.dorsaren.micropos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the package installer's session result and hands it to AppUpdateInstaller.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppUpdateInstaller.receive(context.applicationContext as PosApp, intent)
    }
}
