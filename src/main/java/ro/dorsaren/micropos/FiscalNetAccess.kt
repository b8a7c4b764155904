/*
 * Asks an installed driver app's content provider whether fiscal network access is granted, and
 * turns the single-row reply into a FiscalNetAccess in which message 0 means success and any other
 * value is a string resource explaining the refusal. read finds the driver package, checks that
 * the provider belongs to it and is signed like this app, can request a refresh, then maps the
 * status column. Malformed replies, unknown statuses and runtime failures all become unavailable.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.annotation.StringRes

/**
 * An allowed result expires locally at [expiresAt]. 'expired' never counts as allowed.
 */
data class FiscalNetAccess(
    @param:StringRes val message: Int,
    val expiresAt: Long = 0,
    val simulatorId: Int? = null
) {
    /**
     * Read again on each access, so a kept instance turns false once the clock passes expiresAt; a
     * result whose expiresAt is 5000 ms ahead stays allowed for five seconds, and a simulator
     * result ignores expiry.
     */
    val allowed: Boolean
        get() = message == 0 && (simulatorId != null || expiresAt > System.currentTimeMillis())

    companion object {
        val unavailable = FiscalNetAccess(R.string.access_unavailable)

        fun uri(driver: String): Uri = Uri.parse("content://$driver.micropos/v1/access")

        fun read(context: Context, refresh: Boolean = false): FiscalNetAccess { return try {
            val packageName = FiscalNet.installedPackage(context)
                ?: return FiscalNetAccess(R.string.access_install)
            val uri = uri(packageName)
            val packageManager = context.packageManager
            // Re-check the provider authority, package and signature on every read.
            val provider = packageManager
                .resolveContentProvider(requireNotNull(uri.authority), 0)
                ?: return FiscalNetAccess(R.string.access_update)
            // A foreign provider or a signature mismatch yields unavailable, not a request to
            // update.
            if (provider.packageName != packageName ||
                packageManager.checkSignatures(
                    context.packageName,
                    packageName
                ) != PackageManager.SIGNATURE_MATCH
            ) return unavailable
            val queryUri = if (refresh) {
                uri.buildUpon().appendQueryParameter("refresh", "1").build()
            } else uri
            val result = try {
                context.contentResolver.query(queryUri, null, null, null, null)
            } catch (stale: IllegalArgumentException) {
                return FiscalNetAccess(R.string.access_update)
            }
            result?.use { cursor ->
                if (!cursor.moveToFirst() || cursor.count != 1) return unavailable
                val statusColumn = cursor.getColumnIndex("status")
                val expiresColumn = cursor.getColumnIndex("expiresAt")
                val refreshColumn = cursor.getColumnIndex("supportsRefresh")
                // All three columns must exist and supportsRefresh must equal 1.
                if (statusColumn < 0 || expiresColumn < 0 || refreshColumn < 0 ||
                    cursor.getInt(refreshColumn) != 1
                ) {
                    FiscalNetAccess(R.string.access_update)
                } else {
                    val value = cursor.getLong(expiresColumn)
                    when (cursor.getString(statusColumn)) {
                        "allowed" -> if (value > System.currentTimeMillis()) {
                            FiscalNetAccess(0, value)
                        } else unavailable
                        "expired" -> FiscalNetAccess(R.string.access_expired, value)
                        "simulator" -> {
                            val simulatorColumn = cursor.getColumnIndex("simulatorId")
                            // A missing simulatorId column or an id of 0 or below gives
                            // unavailable.
                            val simulator = if (simulatorColumn >= 0) {
                                cursor.getInt(simulatorColumn)
                            } else 0
                            if (simulator > 0) FiscalNetAccess(0, 0, simulator)
                            else unavailable
                        }
                        "ineligible" -> FiscalNetAccess(R.string.access_required)
                        "no_device" -> FiscalNetAccess(R.string.access_device)
                        "unverified" -> FiscalNetAccess(R.string.access_unverified)
                        else -> unavailable
                    }
                }
            } ?: unavailable
        } catch (driverFailure: RuntimeException) {
            // Driver-side runtime failures collapse into the same result as any unreadable reply.
            unavailable
        } }
    }
}
