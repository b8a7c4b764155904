// Stand-in for Android's APK signer collection in PackageManager.getPackageArchiveInfo: under
// Robolectric on the JDK the framework's verifier cannot read any APK (StrictJarFile, mmap and the
// fd field are native or closed), so a request for signatures always parses as null. This reads the
// v1 (JAR) signers with the JDK's own verifying JarFile instead. Enable it per test class with
// @Config(shadows = [ShadowArchiveSigners::class]).
package ro.dorsaren.micropos.stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.security.KeyStore
import java.util.jar.JarFile

/** The framework parses the archive without signatures; the signers are added from the JAR signature. */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowArchiveSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val wanted = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and wanted.inv()) ?: return null
        if (flags and wanted == 0) return info
        // As on a device, an unsigned or altered archive does not parse at all.
        val signers = signers(File(archiveFilePath)) ?: return null
        @Suppress("DEPRECATION")
        if (flags and PackageManager.GET_SIGNATURES != 0) info.signatures = signers
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) info.signingInfo = signingInfo(*signers)
        return info
    }

    companion object {
        /** The certificate StandInApk signs with (alias "host" of -Dstubs.keystore), as Android shows it. */
        val standInSigner: Signature by lazy {
            val password = System.getProperty("stubs.password", "stand-in").toCharArray()
            val store = KeyStore.getInstance("PKCS12")
            File(System.getProperty("stubs.keystore", "target/stubs/host.p12")).inputStream().use { store.load(it, password) }
            Signature(store.getCertificate("host").encoded)
        }

        /** A SigningInfo listing [signers] (Robolectric keeps them in its shadow). */
        fun signingInfo(vararg signers: Signature = arrayOf(standInSigner)): SigningInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(*signers)) }

        /**
         * The signers common to every file of [apk], verified by the JDK; null when a file is
         * unsigned, does not match its digest, or the files disagree.
         */
        fun signers(apk: File): Array<Signature>? = runCatching {
            JarFile(apk, true).use { jar ->
                val sets = jar.entries().toList()
                    .filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                    .map { entry ->
                        // Reading an entry to its end is what makes JarFile check it.
                        jar.getInputStream(entry).use { it.readBytes() }
                        entry.codeSigners?.map { it.signerCertPath.certificates[0].encoded.toList() }?.toSet()
                    }
                sets.distinct().singleOrNull()?.map { Signature(it.toByteArray()) }?.toTypedArray()
            }
        }.getOrNull()
    }
}
