/*
 * Keeps verified ZIP backups in the app's no-backup folder, each named by a 13-digit millisecond
 * time and the SHA-256 of a job string. create exports to a temporary file, checks it by restoring
 * it into a scratch database and inspecting that, syncs it, then renames it into place; an
 * existing archive is only checked again. files lists matching archives newest first, and prune
 * deletes those older than the retention days kept in BackupStorage.prefs.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object ZBackupStorage {
  const val DEFAULT_DAYS = 30
  const val MAINTENANCE_JOB = 718_905
  private val eventPattern = Regex("[0-9]{13}-[a-f0-9]{64}")
  private val archivePattern = Regex("MicroPOS-Z-([0-9]{13})-[a-f0-9]{64}\\.zip")

  fun directory(context: Context): File {
    val path = File(context.noBackupFilesDir, "z-backups")
    if (!path.isDirectory && !path.mkdirs())
      error("Dosarul de backup local nu poate fi creat.")
    return path
  }

  fun retentionDays(context: Context) =
    BackupStorage.prefs(context).getInt("zRetentionDays", DEFAULT_DAYS).coerceIn(1, 3650)

  fun setRetentionDays(context: Context, days: Int) {
    require(days in 1..3650)
    check(BackupStorage.prefs(context).edit().putInt("zRetentionDays", days).commit())
  }

  fun event(job: String, time: Long): String {
    // Holding the time to exactly 13 digits keeps names fixed-width, so sorting names by text in
    // files also sorts them by time.
    require(job.isNotBlank() && time in 1_000_000_000_000..9_999_999_999_999)
    val hash = MessageDigest.getInstance("SHA-256")
      .digest(job.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return "$time-$hash"
  }

  fun archive(context: Context, event: String): File {
    require(eventPattern.matches(event))
    return File(directory(context), "MicroPOS-Z-$event.zip")
  }

  // Only archives whose canonical location is directly inside the backup directory, newest first.
  fun files(context: Context) =
    directory(context).canonicalFile.let { path ->
      path.listFiles().orEmpty().filter {
        it.isFile &&
          archivePattern.matches(it.name) &&
          it.canonicalFile.parentFile == path
      }.sortedByDescending { it.name }
    }

  fun createdAt(file: File) =
    archivePattern.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()

  fun prune(context: Context, now: Long = System.currentTimeMillis()): Int {
    // With the default 30 days, the cutoff is now minus 2,592,000,000 ms.
    val cutoff = now - TimeUnit.DAYS.toMillis(retentionDays(context).toLong())
    var removed = 0
    files(context).forEach {
      // files returns only names matching archivePattern, so createdAt cannot be null here.
      val created = requireNotNull(createdAt(it))
      if (created < cutoff) {
        // A failed delete throws and ends the loop, and archives already deleted stay deleted.
        check(it.delete()) { "O copie locală expirată nu a putut fi ștearsă." }
        removed++
      }
    }
    return removed
  }

  // Three times the database size plus a 16 MiB margin.
  fun requiredSpace(store: Store): Long {
    val db = store.readableDatabase
    fun scalar(sql: String) = db.rawQuery(sql, null).use {
      it.moveToFirst()
      it.getLong(0)
    }
    // For example, 1,000 pages of 4,096 bytes gives 4,096,000 bytes, so the result is 12,288,000 +
    // 16,777,216 = 29,065,216.
    val databaseBytes = scalar("PRAGMA page_count") * scalar("PRAGMA page_size")
    return databaseBytes * 3 + 16 * 1024 * 1024
  }

  fun create(context: Context, store: Store, event: String): File {
    val final = archive(context, event)
    if (final.exists()) {
      verify(context, store, final)
      return final
    }
    // The temporary file sits in the same folder as the final name, so the rename stays on one
    // filesystem.
    val temp = File.createTempFile("writing-", ".zip", directory(context))
    try {
      BackupData.export(context, store, temp)
      verify(context, store, temp)
      // Flush the archive to disk before atomically moving it into place.
      FileOutputStream(temp, true).use { it.fd.sync() }
      Os.rename(temp.path, final.path)
      return final
    } finally {
      // After a successful rename nothing is left at the temporary path, so this only removes a
      // partial file when export, verify or rename fails.
      temp.delete()
    }
  }

  private fun verify(context: Context, store: Store, file: File) {
    val restored = BackupData.read(context, file.inputStream())
    try {
      BackupData.inspect(store, restored)
    } finally {
      SQLiteDatabase.deleteDatabase(restored)
    }
  }
}
