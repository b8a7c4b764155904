/*
 * Holds one catalog option's name, price, enabled flag, product id and price-sync flag.
 */
package ro.dorsaren.micropos

data class CatalogOption(
    val name: String,
    val price: Long,
    val enabled: Boolean = true,
    val productId: Long = 0,
    val syncPrice: Boolean = false
)
