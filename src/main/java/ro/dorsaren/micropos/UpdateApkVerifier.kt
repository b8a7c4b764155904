/*
 * Checks a downloaded APK before it is installed as an update. It reads package and signing data
 * from the archive and from the installed app, then throws IllegalStateException at the first
 * mismatch. The checks run in this order: package name, a version code above the installed one,
 * the catalog code and name, the signers, then the minimum SDK. Version names go through
 * UpdateCatalog.compare, which throws IllegalArgumentException if a name cannot be parsed. The
 * function returns nothing, so passing means it did not throw.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

object UpdateApkVerifier {

    /**
     * On API 28 and later this uses longVersionCode, which includes the major part; older APIs
     * only expose the int versionCode.
     */
    fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    /** Verifică faptul că APK-ul descărcat aparține aplicației, este mai nou, corespunde catalogului și are aceeași semnătură. */
    fun validate(context: Context, file: File, release: AppRelease) {
        // The same flag is used for both the archive lookup and the installed lookup, so both
        // results carry signing data that can be compared.
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val manager = context.packageManager
        val candidate = manager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("Fișierul descărcat nu este un APK valid.")
        val installed = manager.getPackageInfo(context.packageName, flags)

        if (candidate.packageName != context.packageName)
            throw IllegalStateException("APK-ul aparține altei aplicații.")
        val candidateCode = code(candidate)
        val installedCode = code(installed)
        // Equal codes are rejected as well, so installed 41 with candidate 41 throws and the same
        // build cannot be reinstalled.
        if (candidateCode <= installedCode)
            throw IllegalStateException("APK-ul trebuie să aibă un VersionCode mai mare decât cel instalat.")
        // The catalog code is optional; when it is null, only the version-name check ties the APK
        // to the release.
        release.code?.let { expected ->
            if (code(candidate) != expected)
                throw IllegalStateException("VersionCode diferă de catalog.")
        }
        if (UpdateCatalog.compare(candidate.versionName.orEmpty(), release.version) != 0)
            throw IllegalStateException("Versiunea APK diferă de catalog.")
        if (UpdateCatalog.compare(candidate.versionName.orEmpty(), installed.versionName.orEmpty()) < 0)
            throw IllegalStateException("APK-ul conține o versiune anterioară celei instalate.")

        val signaturesMatch = if (Build.VERSION.SDK_INT >= 28) {
            val candidateInfo = candidate.signingInfo
                ?: throw IllegalStateException("APK fără semnătură.")
            val installedInfo = installed.signingInfo
                ?: throw IllegalStateException("Semnătura instalată nu poate fi citită.")
            val installedSigners = installedInfo.apkContentsSigners.orEmpty().toSet()
            val candidateSigners = candidateInfo.apkContentsSigners.orEmpty().toSet()
            // An empty signer set never matches. Identical signer sets are accepted, and so is a
            // single-signer APK whose rotation history contains every installed signer.
            when {
                installedSigners.isEmpty() || candidateSigners.isEmpty() -> false
                installedSigners == candidateSigners -> true
                // Rotația certificatului este acceptată doar când ambele pachete au un singur semnatar.
                !installedInfo.hasMultipleSigners() && !candidateInfo.hasMultipleSigners() &&
                    candidateInfo.signingCertificateHistory.orEmpty().toSet()
                        .containsAll(installedSigners) -> true
                else -> false
            }
        } else {
            // Before API 28 the legacy signatures must be exactly the same set, and that set must
            // not be empty.
            @Suppress("DEPRECATION")
            installed.signatures.orEmpty().toSet() == candidate.signatures.orEmpty().toSet() &&
                installed.signatures.orEmpty().isNotEmpty()
        }
        if (!signaturesMatch)
            throw IllegalStateException("Semnătura APK diferă de cea a aplicației instalate.")
        // If applicationInfo is missing, the minimum is taken as 1, so this check passes.
        if ((candidate.applicationInfo?.minSdkVersion ?: 1) > Build.VERSION.SDK_INT)
            throw IllegalStateException("APK-ul necesită o versiune Android mai nouă.")
    }
}
