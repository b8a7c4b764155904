package ro.dorsaren.micropos

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process

object MicroPosLifecycle {
    /**
     * A restart hands this process's pid to MicroPosRestartActivity, which runs in its own
     * process, ends this one and starts MainActivity again. A close removes the app's tasks and
     * ends this process.
     */
    fun perform(app: PosApp, restart: Boolean) {
        if (restart) {
            app.startActivity(Intent(app, MicroPosRestartActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("previousPid", Process.myPid()))
            return
        }
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.appTasks.forEach { it.finishAndRemoveTask() }
        Process.killProcess(Process.myPid())
    }
}
