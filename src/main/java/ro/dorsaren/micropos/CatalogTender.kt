/*
 * Holds a tender's code, name, mapping text and two flags.
 */
package ro.dorsaren.micropos

data class CatalogTender(val code: Int, val name: String, val mapping: String, val enabled: Boolean, val protocol: Boolean)
