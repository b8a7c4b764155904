/*
 * Payment kinds, each with a numeric code and a display label.
 */
package ro.dorsaren.micropos

enum class Tender(val code: Int, val label: String) {
    CASH(1, "Numerar"),
    CARD(2, "Card"),
    OTHER(3, "Altă plată")
}
