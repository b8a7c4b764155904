// Stand-in APKs for the update host: a manifest from stubs/apk packed with Debian's aapt and signed
// with jarsigner by the stand-in key (target/stubs/host.p12, alias "host") - never a real signer.
package ro.dorsaren.micropos.stubs

import java.io.File
import java.nio.file.Files

/** Builds the stand-in APKs at run time (no code, one v1 JAR signer). */
object StandInApk {
    private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
    val dir = File(System.getProperty("stubs.apk", "stubs/apk"))
    val fiscalNet get() = File(dir, "fiscalnet/AndroidManifest.xml")
    val microPos get() = File(dir, "micropos/AndroidManifest.xml")

    /** Packs [manifest] into a signed APK; [versionCode] / [versionName] replace the manifest's. */
    fun build(manifest: File, versionCode: Int? = null, versionName: String? = null): ByteArray {
        val work = Files.createTempDirectory("stand-in-apk").toFile()
        try {
            val apk = File(work, "out.apk")
            run(buildList {
                addAll(listOf("aapt", "package", "-f", "-M", manifest.absolutePath, "-I", FRAMEWORK, "-F", apk.path))
                versionCode?.let { addAll(listOf("--version-code", "$it")) }
                versionName?.let { addAll(listOf("--version-name", it)) }
                if (versionCode != null || versionName != null) add("--replace-version")
            })
            run(listOf(
                "jarsigner", "-keystore", System.getProperty("stubs.keystore", "target/stubs/host.p12"),
                "-storetype", "PKCS12", "-storepass", System.getProperty("stubs.password", "stand-in"),
                "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", apk.path, "host",
            ))
            return apk.readBytes()
        } finally {
            work.deleteRecursively()
        }
    }

    private fun run(command: List<String>) {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }
}
