/*
 * Stores shop operators and the single company profile in SQLite, and checks operator PINs. PINs
 * are kept as a salted PBKDF2 digest made by encode and checked by pinMatches, which authenticate
 * and enterShift rely on. Writes run inside database transactions, and most writes first pass the
 * store's local-catalog check. save and delete also keep at least one manager.
 */
package ro.dorsaren.micropos

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * uiText turns a string resource id into the message carried by the IllegalArgumentException that
 * require throws.
 */
class Operators(private val store: Store, private val uiText: (Int) -> String) {
    /**
     * Lists active operators, on-shift ones first, then by name; the last column is 1 when any PIN
     * is stored.
     */
    fun list(): List<Operator> = store.readableDatabase.rawQuery(
        "SELECT id,name,manager,position,onShift,pin<>'' FROM operators WHERE catalogActive=1 ORDER BY onShift DESC,name", null
    ).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor else null }.map {
            Operator(it.getLong(0), it.getString(1), it.getInt(2) != 0, it.getString(3), it.getInt(4) != 0, it.getInt(5) != 0)
        }.toList()
    }

    /**
     * PBKDF2 with HMAC-SHA1, 90,000 iterations and a 256-bit key, so the result is always 32
     * bytes.
     */
    private fun digest(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 90_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            // Wipes the spec's copy of the PIN characters even if derivation throws.
            spec.clearPassword()
        }
    }

    // Stored as "salt:hash", both Base64; an empty PIN is stored as "".
    private fun encode(pin: String): String {
        if (pin.isEmpty()) return ""
        // Only 1 to 6 ASCII digits pass; "12a" or "1234567" throws with the localized message.
        require(pin.matches(Regex("[0-9]{1,6}"))) { uiText(R.string.msg_pin_digits) }
        // A fresh 16-byte salt per encoding makes the same PIN store differently each time.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = digest(pin, salt)
        return listOf(salt, hash).joinToString(":") { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /**
     * An empty stored value accepts only an empty PIN. A malformed stored value returns false
     * instead of throwing.
     */
    private fun pinMatches(hash: String, pin: String): Boolean {
        if (hash.isEmpty()) return pin.isEmpty()
        return runCatching {
            val parts = hash.split(':')
            require(parts.size == 2)
            val salt = Base64.decode(parts[0], Base64.NO_WRAP)
            // Compares the digests with MessageDigest.isEqual rather than content equality.
            MessageDigest.isEqual(digest(pin, salt), Base64.decode(parts[1], Base64.NO_WRAP))
        }.getOrDefault(false)
    }

    /**
     * Succeeds only for an active operator who is already on shift; an unknown id gives false.
     */
    fun authenticate(id: Long, pin: String): Boolean = store.readableDatabase.rawQuery(
        "SELECT pin FROM operators WHERE id=? AND catalogActive=1 AND onShift=1", arrayOf(id.toString())
    ).use { cursor -> cursor.moveToFirst() && pinMatches(cursor.getString(0), pin) }

    fun enterShift(id: Long, pin: String): Boolean = store.writableDatabase.run {
        beginTransaction()
        try {
            val hash = rawQuery("SELECT pin FROM operators WHERE id=? AND catalogActive=1", arrayOf(id.toString())).use {
                // This return leaves the method before setTransactionSuccessful, so the
                // transaction is rolled back with nothing written.
                if (!it.moveToFirst()) return false else it.getString(0)
            }
            if (!pinMatches(hash, pin)) return false
            // If the update does not hit exactly one row, check throws and the transaction is
            // rolled back.
            check(update("operators", ContentValues().apply { put("onShift", 1) }, "id=? AND catalogActive=1", arrayOf(id.toString())) == 1)
            setTransactionSuccessful()
            true
        } finally {
            endTransaction()
        }
    }

    fun save(operator: Operator, newPin: String?): Long {
        require(operator.name.isNotBlank()) { uiText(R.string.msg_name_required) }
        store.writableDatabase.run {
            beginTransaction()
            try {
                store.requireLocalCatalog()
                val operators = list()
                // Names are compared case-insensitively against the other active operators.
                val same = operators.any { it.id != operator.id && it.name.equals(operator.name, true) }
                require(!same) { uiText(R.string.msg_name_used) }
                // A non-manager can be saved only if some other operator is a manager.
                if (!operator.manager) require(operators.any { it.manager && it.id != operator.id }) { uiText(R.string.msg_manager_required) }
                val values = ContentValues().apply {
                    put("name", operator.name.trim())
                    put("position", operator.position.trim())
                    put("onShift", operator.onShift)
                    put("manager", operator.manager)
                    // A null newPin leaves the stored PIN unchanged, and an empty string clears
                    // it.
                    if (newPin != null) put("pin", encode(newPin))
                }
                // An id of 0 means a new row; the inserted row id is returned.
                val id = if (operator.id == 0L) insertOrThrow("operators", null, values) else {
                    check(update("operators", values, "id=?", arrayOf(operator.id.toString())) == 1)
                    operator.id
                }
                setTransactionSuccessful()
                return id
            } finally {
                endTransaction()
            }
        }
    }

    // Runs the block in a transaction that only a local catalog may write.
    private fun <T> localWrite(block: () -> T): T = store.writableDatabase.run {
        beginTransaction()
        try {
            store.requireLocalCatalog()
            // If block throws, the transaction is never marked successful and is rolled back.
            block().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    fun delete(id: Long, currentId: Long?) {
        localWrite {
            store.requireLocalCatalog()
            // A null currentId allows deleting anyone; otherwise the current operator cannot
            // delete themselves.
            require(currentId == null || id != currentId) { uiText(R.string.msg_switch_before_delete) }
            // Deletes only a non-manager, or a manager while another active manager exists; zero
            // rows is reported as last manager.
            val deleted = store.writableDatabase.delete("operators", "id=? AND (manager=0 OR EXISTS(SELECT 1 FROM operators WHERE manager=1 AND catalogActive=1 AND id<>?))", arrayOf(id.toString(), id.toString()))
            require(deleted == 1) { uiText(R.string.msg_last_manager) }
        }
    }

    fun company(): CompanyProfile = store.readableDatabase.rawQuery(
        "SELECT name,cui,address,vatPayer FROM company WHERE id=1", null
    ).use {
        // With no row yet, a default CompanyProfile is returned.
        if (!it.moveToFirst()) CompanyProfile()
        else CompanyProfile(it.getString(0), it.getString(1), it.getString(2), it.getInt(3) != 0)
    }

    fun saveCompany(profile: CompanyProfile) {
        localWrite {
            store.requireLocalCatalog()
            // The CHECK(id=1) keeps this table to one row, so each save replaces it.
            store.writableDatabase.execSQL("INSERT OR REPLACE INTO company VALUES(1,?,?,?,?)", arrayOf(profile.name, profile.cui, profile.address, if (profile.vatPayer) 1 else 0))
        }
    }

    companion object {
        fun install(db: SQLiteDatabase, upgrade: Boolean) {
            db.execSQL("CREATE TABLE operators(id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE UNIQUE,\n                manager INTEGER NOT NULL, position TEXT NOT NULL, onShift INTEGER NOT NULL, pin TEXT NOT NULL DEFAULT '')")
            db.execSQL("CREATE TABLE company(id INTEGER PRIMARY KEY CHECK(id=1), name TEXT NOT NULL, cui TEXT NOT NULL,\n                address TEXT NOT NULL, vatPayer INTEGER NOT NULL)")
            // Seeds a manager who is on shift; because the pin column defaults to '', this account
            // starts with an empty PIN.
            if (upgrade) db.execSQL("INSERT INTO operators(name,manager,position,onShift) VALUES('Administrator',1,'Manager',1)")
        }
    }
}
