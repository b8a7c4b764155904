/*
 * Produces image sheet rows: a header, which alone is returned for a template, then Base64
 * fragments of each product image, numbered from zero and tagged with the hash and image type.
 */
package ro.dorsaren.micropos

import android.util.Base64

import org.json.JSONArray

internal fun imageRows(
    template: Boolean,
    products: JSONArray,
    catalog: CatalogStore,
) = sequence {
    yield(listOf("SHA256", "Tip imagine", "Fragment", "Conținut Base64"))
    if (template) return@sequence
    val seen = HashSet<String>()
    var total = 0L
    for (i in 0 until products.length()) {
        val details = products.getJSONObject(i).getJSONObject("details")
        val hash = details.getString("imageHash")
        // Products without a hash, or sharing a hash that was already emitted, add no rows.
        if (hash.isEmpty() || !seen.add(hash)) continue
        val image = catalog.image(products.getJSONObject(i).getString("id").toLong())
            ?: throw IllegalStateException("Imaginea nu mai există. Reia exportul.")
        total += image.size
        // Limits are 2 MiB per image and 32 MiB in total, and the image's recomputed hash must
        // equal the stored one.
        if (image.size > 2 shl 20 || total > 32L shl 20 ||
            OnlineImportData.hash(image) != hash
        ) throw IllegalArgumentException("Imagini invalide sau prea mari pentru Excel.")
        val mime = MicroPosImportExcel.mime(image)
        for ((n, part) in MicroPosImportExcel.chunks(
            Base64.encodeToString(image, Base64.NO_WRAP)
        ).withIndex()) yield(listOf(hash, mime, n, part))
    }
}
