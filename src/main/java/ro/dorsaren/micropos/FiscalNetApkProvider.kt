/*
 * Serves a single fixed APK file, taken from FiscalNetSetup.file, through a content URI so that
 * another app can read it. Every read entry point validates the URI before doing anything. Insert,
 * update and delete all throw UnsupportedOperationException.
 */
package ro.dorsaren.micropos

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.FileNotFoundException

/** Read-only provider for the FiscalNet APK file. */
class FiscalNetApkProvider : ContentProvider() {
    /**
     * Requires an exact match: content scheme, authority "<package>.fiscalnet-apk", path
     * /FiscalNet.apk, and no query or fragment. Any other URI makes require throw
     * IllegalArgumentException.
     */
    private fun checkUri(uri: Uri) {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT &&
            uri.authority == "${requireNotNull(context).packageName}.fiscalnet-apk" &&
            uri.path == "/FiscalNet.apk" && uri.query == null && uri.fragment == null)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String {
        checkUri(uri)
        return "application/vnd.android.package-archive"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        checkUri(uri)
        // Only the exact mode "r" is accepted; modes such as "w" or "rw" get
        // FileNotFoundException.
        if (mode != "r") throw FileNotFoundException("Read-only APK")
        return ParcelFileDescriptor.open(
            FiscalNetSetup.file(requireNotNull(context)),
            ParcelFileDescriptor.MODE_READ_ONLY
        )
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        checkUri(uri)
        val file = FiscalNetSetup.file(requireNotNull(context))
        // A null projection yields the name and size columns. Requested columns that are not
        // recognised get null in the single row, so a projection of [SIZE, "x"] gives [file
        // length, null].
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        cursor.addRow(columns.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> "FiscalNet.apk"
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }.toTypedArray())
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException()

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException()
}
