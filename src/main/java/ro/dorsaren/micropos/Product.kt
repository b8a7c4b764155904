/*
 * Immutable product record whose unit, department, attributes, exclusion, line, parent and
 * VAT-rate fields take defaults when omitted.
 */
package ro.dorsaren.micropos

data class Product(
    val id: Long,
    val name: String,
    val price: Long,
    val vat: Int,
    val category: String,
    val demoKey: String? = null,
    val unit: String = "buc",
    val department: Int = 1,
    val attributes: String = "[]",
    val excluded: Boolean = false,
    val lineId: Long = 0L,
    val parent: Long = 0L,
    val vatRate: Int? = null,
)
