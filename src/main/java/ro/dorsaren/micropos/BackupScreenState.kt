/*
 * Holds mutable backup-screen state and runs one background task at a time. run sets busy and
 * notifies changed, then runs the task on the shared executor. The result or error is posted back
 * to the main looper, where busy is cleared, status is set and changed fires again.
 */
package ro.dorsaren.micropos

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File

internal class BackupScreenState {
    var busy = false
    var importing = false
    var replacing = false
    var file: File? = null
    var directoryChoices: List<Pair<String, Uri>>? = null
    var confirmation = ""
    var status = ""
    var logoutRequired = false
    val main = Handler(Looper.getMainLooper())
    var changed: (() -> Unit)? = null

    fun run(task: () -> String) {
        // A call made while a task is running is dropped, not queued.
        if (busy) return
        busy = true
        changed?.invoke()
        BackupStorage.executor.execute {
            try {
                val message = task()
                main.post {
                    busy = false
                    status = message
                    changed?.invoke()
                }
            } catch (e: Throwable) {
                main.post {
                    busy = false
                    // Error text is capped at 300 characters, with a fixed fallback when the
                    // message is null.
                    status = e.localizedMessage?.take(300) ?: "Operația a eșuat."
                    changed?.invoke()
                }
            }
        }
    }
}
