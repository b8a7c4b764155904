package ro.dorsaren.micropos

/**
 * o versiune publicată.
 */
data class AppRelease(
    val version: String,
    val code: Long?,
    val url: String,
    val notes: String,
    val date: String,
    val sha256: String,
) {
    /**
     * e mai nouă decât versiunea curentă? comparăm întâi versionName; la versiuni
     * identice (doar code diferă) decide `code`.
     */
    fun newerThan(versionName: String, versionCode: Long): Boolean {
        val cmp = UpdateCatalog.compare(version, versionName)
        // Higher name: a missing code still counts as newer, but a known code must exceed
        // versionCode.
        if (cmp > 0) return code == null || code > versionCode
        // Same name: newer only with a known, larger code.
        if (cmp == 0) return code != null && code > versionCode
        return false
    }
}
