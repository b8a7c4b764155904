/*
 * Runs scheduled backup work on BackupStorage's shared executor rather than the main thread. A job
 * extra picks the task: prune local copies, or export to a directory. Either way a status message
 * is recorded, and the scheduler is told the job finished.
 */
package ro.dorsaren.micropos

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Future

class BackupJobService : JobService() {
    /**
     * Volatile so the Future stored by onStartJob is visible when onStopJob cancels it.
     */
    @Volatile private var current: Future<*>? = null

    override fun onStartJob(params: JobParameters): Boolean {
        current = BackupStorage.executor.submit(Runnable {
            if (params.extras.getBoolean("zRetention")) {
                runCatching { ZBackupStorage.prune(this) }.onFailure {
                    BackupStorage.status(this, it.localizedMessage ?: "Curățarea copiilor locale a eșuat.")
                }
            } else {
                runCatching { BackupStorage.exportToDirectory(this) }
                    .onSuccess { BackupStorage.status(this, "Copie automată verificată.") }
                    .onFailure { BackupStorage.status(this, it.localizedMessage ?: "Copiere eșuată.") }
            }
            // A cancel from onStopJob interrupts this thread, and the job has already ended then,
            // so jobFinished is skipped.
            if (!Thread.currentThread().isInterrupted) jobFinished(params, false)
        })
        // True means the work continues asynchronously, so jobFinished must be called later.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        current?.cancel(true)
        // True asks the scheduler to reschedule the interrupted job.
        return true
    }
}
