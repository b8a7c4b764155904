/*
 * Holds one page of sale rows and a flag saying whether more rows exist.
 */
package ro.dorsaren.micropos

data class DocumentPage(val rows: List<Sale>, val more: Boolean)
