/*
 * Immutable cart state: an identifier, its lines and receipt options.
 */
package ro.dorsaren.micropos

data class CartSnapshot(
    val id: String,
    val lines: List<Line>,
    val options: ReceiptOptions
)
