/*
 * Kills the process whose pid arrives in the "previousPid" extra, then after 400 ms starts
 * MainActivity in a fresh task, finishes itself, and 250 ms later kills its own process.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process

class MicroPosRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val previousPid = intent.getIntExtra("previousPid", -1)
        // A missing pid or the activity's own pid would only kill this process, so the activity
        // just closes.
        if (previousPid <= 0 || previousPid == Process.myPid()) {
            finish()
            return
        }
        Process.killProcess(previousPid)
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
            Handler(Looper.getMainLooper()).postDelayed({
                Process.killProcess(Process.myPid())
            }, 250)
        }, 400)
    }
}
