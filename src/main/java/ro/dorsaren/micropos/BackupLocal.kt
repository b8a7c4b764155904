/*
 * Limits backup locations to on-device storage. allowed accepts content URIs from the external
 * storage provider, and single documents from the downloads provider. verify turns a rejection
 * into an IllegalArgumentException carrying a user-facing message. picker builds a storage-access
 * intent that is restricted to local content and opens at primary storage where the API allows.
 */
package ro.dorsaren.micropos

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract

internal object BackupLocal {
    const val AUTHORITY = "com.android.externalstorage.documents"

    /**
     * For example, any downloads tree URI fails, while a downloads file URI or any external
     * storage URI passes.
     */
    fun allowed(uri: Uri): Boolean = uri.scheme == "content" && (
        uri.authority == AUTHORITY || (
            uri.authority == "com.android.providers.downloads.documents" &&
                !DocumentsContract.isTreeUri(uri)
            )
        )

    fun verify(uri: Uri) {
        require(allowed(uri)) { "Alege Stocare internă sau cardul SD din meniul selectorului Android." }
    }

    fun picker(action: String): Intent = Intent(action).apply {
        putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        // EXTRA_INITIAL_URI exists only from API 26; older devices open at the picker's default
        // location.
        if (Build.VERSION.SDK_INT >= 26) {
            val root = DocumentsContract.buildRootUri(AUTHORITY, "primary")
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, root)
        }
        // Only file pickers get the openable category and a type: creating writes a zip, and
        // opening shows any file.
        if (action != Intent.ACTION_OPEN_DOCUMENT_TREE) {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (action == Intent.ACTION_CREATE_DOCUMENT) "application/zip" else "*/*"
        }
    }
}
