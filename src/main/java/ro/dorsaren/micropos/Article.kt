/*
 * Immutable record of a sellable item tied to a Product, with display, packaging, grouping and
 * ordering fields.
 */
package ro.dorsaren.micropos

/**
 * Only product is required; every other field has a default, so Article(product) alone is valid.
 */
data class Article(
    val product: Product,
    val sku: String = "",
    val barcode: String = "",
    val description: String = "",
    val unit: String = "buc",
    val variable: Boolean = false,
    val weighted: Boolean = false,
    val packaging: Boolean = false,
    val packageId: Long = 0,
    val factor: Int = 1000,
    val groups: List<Long> = emptyList(),
    val imageUrl: String = "",
    val visible: Boolean = true,
    val favorite: Boolean = false,
    val position: Int = 0,
    val noDiscount: Boolean = false
)
