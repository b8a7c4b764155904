@file:JvmName("ReportZBackupKt")

package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.text.format.Formatter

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
    // The dialog cannot be cancelled, so the parked warning is always settled by one of the two
    // buttons.
    return PosAlertBuilder(this)
        .setTitle(R.string.backup_z_space_title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.backup_z_continue) { _, _ -> proceed() }
        .setNegativeButton(R.string.backup_z_skip) { _, _ -> skip() }
        .show()
        .also { styleEditor(it) }
}
