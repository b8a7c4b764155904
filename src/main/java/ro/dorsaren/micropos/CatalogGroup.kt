/*
 * Holds one catalog group: id, name, min and max, and options.
 */
package ro.dorsaren.micropos

data class CatalogGroup(val id: Long, val name: String, val min: Int, val max: Int, val options: List<CatalogOption>)
