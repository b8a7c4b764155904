/*
 * Holds one document's summary fields as an immutable value with field-by-field equality.
 */
package ro.dorsaren.micropos

data class DocumentHeader(
  val id: String,
  val stamp: Long,
  val net: Long,
  val number: String,
  val operator: String,
  val reference: String
)
