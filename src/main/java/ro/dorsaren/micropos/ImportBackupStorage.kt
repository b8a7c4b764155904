/*
 * Keeps pre-import backup archives in a no-backup folder. create exports the store to a temp file
 * there, reads it back, and inspects the restored database. Only after that does it rename the
 * file to its final name. files lists the archives that match that name, sorted by descending
 * name.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.system.Os
import java.io.File
import java.io.FileInputStream

internal object ImportBackupStorage {
    private val pattern = Regex("""MicroPOS-[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{6}_[0-9]{3}_before_import\.zip""")

    fun directory(context: Context): File {
        val root = File(context.noBackupFilesDir, "import-backups")
        if (!root.isDirectory && !root.mkdirs()) throw IllegalStateException("Dosarul copiilor înainte de import nu poate fi creat.")
        return root
    }

    fun files(context: Context): List<File> {
        // The canonical root and the parent check together drop entries, such as symlinks, that
        // resolve outside this folder.
        val root = directory(context).canonicalFile
        // The pattern uses fixed-width digit groups, so descending name order puts the largest
        // stamp first.
        return (root.listFiles().orEmpty().filter {
            it.isFile &&
                pattern.matches(it.name) &&
                it.canonicalFile.parentFile == root
        }).sortedByDescending { it.name }
    }

    @Synchronized fun create(context: Context, store: Store): File = try {
        val root = directory(context)
        if (root.usableSpace < ZBackupStorage.requiredSpace(store)) {
            throw IllegalStateException("Spațiu insuficient pentru backupul local.")
        }
        val final = File(root, BackupStorage.fileName().removeSuffix(".zip") + "_before_import.zip")
        if (final.exists()) throw IllegalStateException("Există deja o copie cu aceeași dată și oră. Reîncearcă.")
        // The temp file is created in the same folder, so the rename below stays on one
        // filesystem.
        val source = File.createTempFile("writing-", ".tmp", root)
        try {
            BackupData.export(context, store, source)
            val restored = BackupData.read(context, FileInputStream(source))
            try {
                BackupData.inspect(store, restored)
            } finally {
                // Deletes the restored copy whether or not inspect throws.
                SQLiteDatabase.deleteDatabase(restored)
            }
            Os.rename(source.path, final.path)
            final
        } finally {
            // After a successful rename this finds nothing to delete; otherwise it removes the
            // partial export.
            source.delete()
        }
    } catch (error: Exception) {
        throw IllegalStateException(
            "Backupul local înainte de import a eșuat. Nomenclatorul nu a fost modificat. ${error.message.orEmpty()}",
            error
        )
    }
}
