/*
 * Builds product sheet rows: the column header, then, unless a template is requested, one row per
 * product in input order. Values come from the product object and its nested details object, and
 * flags become Da or Nu.
 */
package ro.dorsaren.micropos

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

fun productRows(template: Boolean, products: JSONArray) = sequence {
    yield(MicroPosImportExcel.columns)
    if (template) return@sequence
    for (i in 0 until products.length()) {
        val product = products.getJSONObject(i)
        val details = product.getJSONObject("details")
        val groupIds = details.getJSONArray("groupIds")
        yield(listOf(
            product.getString("name"),
            BigDecimal.valueOf(product.getLong("priceMinor"), 2),
            product.getInt("vatCode"),
            product.getString("category"),
            product.getString("unit"),
            product.getString("barcode"),
            product.getString("sku"),
            product.getString("description"),
            yesNo(details, product, "enabled"),
            yesNo(details, product, "visible", false),
            yesNo(details, product, "favorite"),
            details.getInt("position"),
            yesNo(details, product, "variable", false),
            yesNo(details, product, "weighted"),
            yesNo(details, product, "packaging"),
            yesNo(details, product, "noDiscount"),
            details.getString("packageId"),
            BigDecimal.valueOf(details.getLong("factor"), 3),
            (0 until groupIds.length()).joinToString(";") { groupIds.getString(it) },
            details.getString("imageUrl"),
            details.getString("imageHash"),
            product.getString("id"),
            if (details.isNull("sourceKey")) "" else details.getString("sourceKey")
        ))
    }
}

// Reads the flag from the details object when fromDetails is true, otherwise from the product itself
private fun yesNo(details: JSONObject, product: JSONObject, key: String, fromDetails: Boolean = true) =
    if ((if (fromDetails) details else product).getBoolean(key)) "Da" else "Nu"
