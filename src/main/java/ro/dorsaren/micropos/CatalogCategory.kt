/*
 * Category record with its parent category id and department number.
 */
package ro.dorsaren.micropos

data class CatalogCategory(
    val id: Long,
    val name: String,
    val parent: Long,
    val department: Int
)
