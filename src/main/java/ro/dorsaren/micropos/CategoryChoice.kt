/*
 * Pairs a display label with a key that may be null.
 */
package ro.dorsaren.micropos

data class CategoryChoice(val key: String?, val label: String)
