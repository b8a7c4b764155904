/*
 * Queues daily backup events and writes a zip of the store for each one in turn, asking the user
 * first when free space is short. start schedules a persisted daily job if none is pending, prunes
 * local copies on the backup executor, then starts the queue. afterSuccess adds an event to a
 * pending set in preferences unless its day is already pending or saved. pump sends the work to
 * the executor and posts the result back to the main looper, where busy, warning and attempted are
 * updated. resume and pause track the visible activity, so the space dialog is shown or dismissed
 * along with it.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.text.format.Formatter
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

object ReportZBackup {
    /**
     * The same id is used to look for a pending job and to build one, so start does not schedule a
     * second copy.
     */
    private const val JOB = 718905
    /**
     * Held weakly so this singleton does not keep a paused activity alive. It is set in resume and
     * cleared in pause.
     */
    private var screen: WeakReference<Activity>? = null
    /**
     * While a dialog is open, showWarning will not open another.
     */
    private var dialog: AlertDialog? = null
    /**
     * While this is set, pump returns at once until the user picks continue or skip.
     */
    private var warning: SpaceWarning? = null
    /**
     * Only one event is processed at a time.
     */
    private var busy = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * pump skips events already tried in this process, so a failing event is not retried in a
     * loop. The set is kept in memory only.
     */
    private val attempted = mutableSetOf<String>()

    fun start(app: PosApp) {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        if (scheduler.getPendingJob(JOB) == null) {
            scheduler.schedule(
                JobInfo.Builder(JOB, ComponentName(app, BackupJobService::class.java))
                    .setExtras(PersistableBundle().apply { putBoolean("zRetention", true) })
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .setPersisted(true)
                    .build()
            )
        }
        // A prune failure only records a status message.
        BackupStorage.executor.execute {
            runCatching { ZBackupStorage.prune(app) }
                .onFailure { BackupStorage.status(app, it.localizedMessage ?: "Curățarea copiilor locale a eșuat.") }
        }
        main.post { pump(app) }
    }

    fun afterSuccess(app: PosApp, job: String) {
        main.post {
            runCatching {
                val pending = pending(app)
                val event = ZBackupStorage.event(job, System.currentTimeMillis())
                // The text after the first '-' is the day key, which is matched against pending
                // events and zip file names.
                val day = event.substringAfter('-')
                // Skip queueing when this day is already pending or already backed up
                val complete = pending.any { it.endsWith(day) } ||
                    ZBackupStorage.files(app).any { it.name.endsWith("$day.zip") }
                if (!complete) {
                    pending.add(event)
                    // commit writes synchronously and returns false on failure. check turns that
                    // into an exception, which failed then reports.
                    check(BackupStorage.prefs(app).edit().putStringSet("zPending", pending).commit())
                }
                pump(app)
            }.onFailure { failed(app, it) }
        }
    }

    fun resume(activity: Activity) {
        screen = WeakReference(activity)
        showWarning(activity.application as PosApp)
    }

    fun pause(activity: Activity) {
        if (screen?.get() === activity) {
            screen = null
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * With no approved event, pump takes the lowest sorted pending event not yet attempted. An
     * approved event skips the space check.
     */
    private fun pump(app: PosApp, approved: String? = null) {
        if (busy || warning != null) return
        val event = approved ?: pending(app).sorted().firstOrNull { it !in attempted } ?: return
        busy = true
        BackupStorage.executor.execute {
            var low: SpaceWarning? = null
            val result = runCatching {
                val required = ZBackupStorage.requiredSpace(app.store)
                val available = ZBackupStorage.directory(app).usableSpace
                // If space is low, the event stays pending and is not marked attempted.
                if (approved == null && available < required) {
                    low = SpaceWarning(event, available, required)
                } else {
                    ZBackupStorage.create(app, app.store, event)
                    ZBackupStorage.prune(app)
                }
            }
            main.post {
                busy = false
                // A warning is kept only when the space check itself succeeded. Returning early
                // leaves the event pending until the user chooses.
                low?.takeIf { result.isSuccess }?.let {
                    warning = it
                    showWarning(app)
                    return@post
                }
                // A failed event stays in preferences, so it is not removed, but it is marked
                // attempted and is not retried in this process.
                attempted.add(event)
                val done = if (result.isSuccess) runCatching { remove(app, event) } else result
                if (done.isSuccess) {
                    BackupStorage.status(app, PosLanguage.context(app).getString(R.string.backup_z_saved))
                }
                done.onFailure { failed(app, it) }
                pump(app)
            }
        }
    }

    private fun showWarning(app: PosApp) {
        val current = warning ?: return
        val activity = screen?.get() ?: return
        // If no activity can show the dialog, the warning stays set and resume shows it later.
        if (activity.isFinishing || activity.isDestroyed || dialog != null) return
        dialog = activity.confirmZBackupSpace(
            current.available,
            current.required,
            {
                warning = null
                dialog = null
                // warning is cleared first so pump can run. Passing the event bypasses the space
                // check.
                pump(app, current.event)
            },
            {
                warning = null
                dialog = null
                attempted.add(current.event)
                // Skipping removes the event from the queue, so it is never backed up.
                runCatching { remove(app, current.event) }.onFailure { failed(app, it) }
                BackupStorage.status(app, activity.getString(R.string.backup_z_skipped))
                pump(app)
            }
        )
    }

    private fun failed(app: PosApp, error: Throwable) {
        val text = PosLanguage.context(app).getString(
            R.string.backup_z_failed,
            error.localizedMessage ?: error.javaClass.simpleName
        )
        BackupStorage.status(app, text)
        Toast.makeText(app, text, Toast.LENGTH_LONG).show()
    }

    /**
     * A copy is returned because the set from getStringSet must not be changed in place.
     */
    private fun pending(app: Context) =
        BackupStorage.prefs(app).getStringSet("zPending", emptySet()).orEmpty().toMutableSet()

    private fun remove(app: Context, event: String) {
        val pending = pending(app)
        pending.remove(event)
        check(BackupStorage.prefs(app).edit().putStringSet("zPending", pending).commit())
    }

    private data class SpaceWarning(val event: String, val available: Long, val required: Long)
}

fun Activity.confirmZBackupSpace(
    available: Long,
    required: Long,
    proceed: () -> Unit,
    skip: () -> Unit
): AlertDialog {
    val message = getString(
        R.string.backup_z_low_space,
        Formatter.formatShortFileSize(this, available),
        Formatter.formatShortFileSize(this, required)
    )
    // The dialog cannot be cancelled, so one of the two buttons must clear the warning and restart
    // the queue.
    return PosAlertBuilder(this)
        .setTitle(R.string.backup_z_space_title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.backup_z_continue) { _, _ -> proceed() }
        .setNegativeButton(R.string.backup_z_skip) { _, _ -> skip() }
        .show()
        .also { styleEditor(it) }
}
