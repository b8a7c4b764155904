/*
 * Pairs an integer tax code with a rate that may be null.
 */
package ro.dorsaren.micropos

data class CatalogTax(val code: Int, val rate: Int?)
