// Stand-in for FiscalNet's content provider `<pkg>.micropos`: the licence check (v1/access) ALWAYS
// refuses, the API tokens (v1/commands-access, v1/documents-access) and the support settings
// (v1/support-settings) come from FiscalNetStandIn's knobs.
package ro.dorsaren.fiscalnet.standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.json.JSONObject

class FiscalNetProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val fiscalNet = FiscalNetStandIn
        fun row(vararg cells: Pair<String, Any?>) = MatrixCursor(cells.map { it.first }.toTypedArray())
            .apply { addRow(cells.map { it.second }.toTypedArray()) }
        return when (uri.path?.trimStart('/')) {
            // A refusing status only: the setter of accessStatus rejects "allowed" and "simulator".
            "v1/access" -> {
                fiscalNet.accessReads++
                if (uri.getQueryParameter("refresh") == "1") fiscalNet.accessRefreshes++
                row("status" to fiscalNet.accessStatus, "expiresAt" to 0L, "supportsRefresh" to 1, "simulatorId" to 0)
            }
            "v1/commands-access" -> fiscalNet.commandsToken?.let { row("token" to it) }
            "v1/documents-access" -> fiscalNet.documentsToken?.let { row("token" to it) }
            "v1/support-settings" -> {
                val profile = JSONObject().put("ApiUrl", fiscalNet.supportApiUrl).put("ApiKey", fiscalNet.supportApiKey)
                    .put("Email", fiscalNet.supportEmail).put("Phone", fiscalNet.supportPhone)
                val envelope = JSONObject().put("Status", "ok").put("Message", profile.toString())
                row("schemaVersion" to 1, "error" to fiscalNet.supportError, "profile" to envelope.toString())
            }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
