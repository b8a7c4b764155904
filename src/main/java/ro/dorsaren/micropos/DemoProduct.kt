/*
 * Describes one sample product: key, name, price, category and drawable resource id.
 */
package ro.dorsaren.micropos

data class DemoProduct(val key: String, val name: String, val price: Long, val category: String, val image: Int)
