/*
 * Builds backup zip files with BackupData.export and delivers them to one of three places: a
 * document URI the user picked, a directory used by a daily scheduled job, or a private recovery
 * file kept before a restore. exportToDirectory creates a file and hands it to exportTo, which
 * builds the zip in a temp file via tempExport, copies it out and compares SHA-256 hashes of the
 * two. State lives in the "micropos_backup" preferences: "tree" is the directory chosen for
 * automatic copies, "recent" is the last remembered file, and "last" is a status line.
 * selectDirectory must store "tree" before exportToDirectory can run.
 */
package ro.dorsaren.micropos

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object BackupStorage {
    /**
     * One fixed ID, so scheduling again replaces the existing job and stop cancels that same job.
     */
    private const val JOB_ID = 718904
    /**
     * A single worker thread, so tasks submitted here run one at a time, in order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("micropos_backup", Context.MODE_PRIVATE)

    fun lastCopy(c: Context) = File(c.noBackupFilesDir, "before-restore.zip")

    fun fileName(): String {
        // The field order runs from the largest unit down to milliseconds, so comparing names as
        // text also orders them by time; listLocal's descending sort depends on this.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmmss_SSS", Locale.ROOT).format(Date())
        return "MicroPOS-$stamp.zip"
    }

    private fun digest(input: InputStream): ByteArray =
        input.use {
            val digest = MessageDigest.getInstance("SHA-256")
            // Reads in 32 KiB chunks, so a large backup is never held in memory all at once.
            val buffer = ByteArray(32768)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest()
        }

    fun tempExport(c: Context): File {
        // On success the caller owns the temp file and must delete it; on failure it is removed
        // here and the error is rethrown.
        val file = File.createTempFile("micropos-", ".zip", c.cacheDir)
        return try {
            BackupData.export(c, (c.applicationContext as PosApp).store, file)
            file
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    }

    fun exportTo(c: Context, uri: Uri) {
        BackupLocal.verify(uri)
        val temporary = tempExport(c)
        try {
            // Mode "wt" truncates the target, so an older, longer file leaves no trailing bytes
            // after the new data.
            c.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                temporary.inputStream().use { it.copyTo(output) }
            } ?: throw IllegalArgumentException("Destinația nu poate fi deschisă.")
            // Reads the destination back through the provider, so a write that was silently
            // altered or cut short is detected by the hash comparison.
            val copied = c.contentResolver.openInputStream(uri)?.use(::digest)
                ?: throw IllegalArgumentException("Copia scrisă nu poate fi verificată.")
            if (!copied.contentEquals(temporary.inputStream().use(::digest)))
                throw IllegalArgumentException("Conținutul scris diferă de copia originală.")
        } finally { temporary.delete() }
    }

    fun saveRecovery(c: Context) {
        // The temp file sits in the same directory as lastCopy, so Os.rename replaces
        // before-restore.zip in one step and an export that fails never leaves a partial recovery
        // file.
        val temporary = File.createTempFile("recovery-", ".zip", c.noBackupFilesDir)
        try {
            BackupData.export(c, (c.applicationContext as PosApp).store, temporary)
            Os.rename(temporary.path, lastCopy(c).path)
        } finally { temporary.delete() }
    }

    fun remember(c: Context, file: Uri) {
        BackupLocal.verify(file)
        // Failures are swallowed; if taking the permission throws, "recent" stays as it was.
        runCatching {
            c.contentResolver.takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val old = prefs(c).getString("recent", null)
            prefs(c).edit().putString("recent", file.toString()).apply()
            // Only a different earlier URI loses its grant, so remembering the same file twice
            // keeps its permission.
            if (old != null && old != file.toString())
                runCatching { c.contentResolver.releasePersistableUriPermission(Uri.parse(old), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    fun selectDirectory(c: Context, tree: Uri) {
        BackupLocal.verify(tree)
        val job = JobInfo.Builder(JOB_ID, ComponentName(c, BackupJobService::class.java))
            .setPeriodic(TimeUnit.DAYS.toMillis(1))
            .setPersisted(true)
            .build()
        // The directory is saved only after scheduling succeeds, so a rejected job leaves the
        // previous "tree" in place.
        if (c.getSystemService(JobScheduler::class.java).schedule(job) != JobScheduler.RESULT_SUCCESS)
            throw IllegalStateException("Android nu a acceptat programarea.")
        prefs(c).edit().putString("tree", tree.toString()).apply()
    }

    fun stop(c: Context) {
        c.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
        // With "tree" removed, any later exportToDirectory call throws before writing anything.
        prefs(c).edit().remove("tree").apply()
    }

    fun listLocal(c: Context, tree: Uri): List<Pair<String, Uri>> {
        BackupLocal.verify(tree)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree)
        )
        val names = arrayOf(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )
        val cursor = c.contentResolver.query(children, names, null, null, null)
            ?: throw IllegalArgumentException("Dosarul nu poate fi citit.")
        return cursor.use {
            // Extensions are compared in lower case: "Copy.ZIP" gives "zip" and is kept, while a
            // name with no dot gives "" and is skipped.
            val accepted = setOf("zip", "db3", "sqlite", "db", "sqlite3")
            val rows = mutableListOf<Pair<String, Uri>>()
            while (it.moveToNext()) {
                // A null display name becomes "" and is filtered out by the extension check.
                val name = it.getString(0).orEmpty()
                if (name.substringAfterLast('.', "").lowercase() in accepted &&
                    it.getString(2) != DocumentsContract.Document.MIME_TYPE_DIR)
                    rows += name to DocumentsContract.buildDocumentUriUsingTree(tree, it.getString(1))
            }
            // Files named by fileName sort newest first.
            rows.sortedByDescending { it.first }
        }
    }

    fun exportToDirectory(c: Context) {
        val tree = prefs(c).getString("tree", null)?.let(Uri::parse)
            ?: throw IllegalArgumentException("Alege un dosar pentru copii.")
        BackupLocal.verify(tree)
        val directory = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree)
        )
        val created = DocumentsContract.createDocument(c.contentResolver, directory, "application/zip", fileName())
            ?: throw IllegalArgumentException("Fișierul nu a putut fi creat în dosarul selectat.")
        try {
            exportTo(c, created)
        } catch (error: Exception) {
            // Removes the new, unfinished document; a failed delete is ignored so the original
            // error reaches the caller.
            runCatching { DocumentsContract.deleteDocument(c.contentResolver, created) }
            throw error
        }
    }

    fun status(c: Context, msg: String) {
        val stamp = DateFormat.getDateTimeInstance().format(Date())
        // Each call overwrites the single "last" entry.
        prefs(c).edit().putString("last", "$stamp · $msg").apply()
    }
}
