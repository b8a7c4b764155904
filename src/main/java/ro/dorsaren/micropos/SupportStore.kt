/*
 * Keeps one JSON document, holding a cached support profile and a list of tickets, encrypted with
 * an AES-GCM key from the Android keystore and written through AtomicFile into the no-backup
 * directory. Every public method is synchronized on the object. Each one reads the whole file,
 * decrypts it and parses it. Writers change the parsed root and encrypt the whole document again,
 * so read-modify-write steps in one process never interleave. A missing file reads as an empty
 * object.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

object SupportStore {
    private const val NAME = "micropos-support-v1.dat"
    private const val KEY_ALIAS = "MicroPOSSupportV1"
    private const val VERSION: Byte = 1
    /**
     * A 4 MiB cap on the stored file. write allows 64 bytes less of plaintext to leave room for
     * the version byte, IV and tag (1 + 12 + 16 = 29 bytes).
     */
    private const val MAX_BYTES = 4_194_304

    private fun file(context: Context): AtomicFile = AtomicFile(File(context.noBackupFilesDir, NAME))

    /**
     * Looks up the alias on every access and creates the key on first use, so the file can only be
     * decrypted while this keystore entry exists.
     */
    private val key: SecretKey
        get() {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            return generator.generateKey()
        }

    // Layout: version byte, 12-byte GCM IV, ciphertext with tag.
    private fun read(context: Context): JSONObject {
        val storage = file(context)
        // AtomicFile can leave a .bak file after an interrupted write, and openRead falls back to
        // it, so either file means stored data.
        if (!storage.baseFile.exists() && !File("${storage.baseFile.path}.bak").exists()) return JSONObject()
        val bytes = storage.openRead().use { input ->
            val channel = input.channel
            val size = channel.size()
            // 30 bytes is the smallest possible record: 1 version byte, 12 IV bytes, 16 tag bytes
            // and 1 ciphertext byte.
            require(30L <= size && size <= MAX_BYTES.toLong()) { "Istoricul de suport este invalid." }
            input.readBytes()
        }
        require(
            bytes.size in 30..MAX_BYTES &&
                bytes[0] == VERSION
        ) { "Istoricul de suport este invalid." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is bytes 1 to 12 with a 128-bit tag, and doFinal throws if the data was altered
        // or the key differs.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
        val plain = cipher.doFinal(bytes.copyOfRange(13, bytes.size))
        // The plaintext buffer is zeroed even when parsing throws.
        return try { JSONObject(plain.toString(Charsets.UTF_8)) } finally { plain.fill(0) }
    }

    private fun write(context: Context, value: JSONObject) {
        val plain = value.toString().toByteArray(Charsets.UTF_8)
        // With the 4,194,304-byte cap, plaintext may be at most 4,194,240 bytes.
        require(plain.size <= MAX_BYTES - 64) { "Istoricul de suport a atins limita locală." }
        val bytes = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the keystore picks a fresh one for every write, and cipher.iv
            // reads it back to store it.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            byteArrayOf(VERSION) + cipher.iv + cipher.doFinal(plain)
        } finally { plain.fill(0) }
        val storage = file(context)
        val output = storage.startWrite()
        // finishWrite commits the new file, while failWrite discards the partial output and keeps
        // the previous contents.
        try { output.write(bytes); storage.finishWrite(output) } catch (error: Throwable) { storage.failWrite(output); throw error }
    }

    @Synchronized fun profile(context: Context): SupportProfile? = read(context).optJSONObject("profile")?.let { SupportProfile.fromJson(it) }
    /**
     * Only the profile key is replaced, so stored tickets survive.
     */
    @Synchronized fun cacheProfile(context: Context, profile: SupportProfile) { write(context, read(context).put("profile", profile.validate().json())) }
    @Synchronized fun tickets(context: Context): List<SupportTicket> {
        val values = read(context).optJSONArray("tickets") ?: JSONArray()
        // Ordered newest first by creation time, whatever the order in the file.
        return List(values.length()) { SupportTicket.fromJson(values.getJSONObject(it)) }.sortedByDescending { it.created }
    }
    /**
     * Drops any stored entry with the same id and appends the new one, so saving again replaces
     * the entry rather than duplicating it.
     */
    @Synchronized fun save(context: Context, ticket: SupportTicket) {
        val root = read(context)
        val current = root.optJSONArray("tickets") ?: JSONArray()
        val updated = JSONArray()
        for (index in 0 until current.length()) {
            val value = current.getJSONObject(index)
            if (value.getString("id") != ticket.id) updated.put(value)
        }
        updated.put(ticket.json())
        write(context, root.put("tickets", updated))
    }
}
