/*
 * Holds an operator's identity, role flags, position and shift state.
 */
package ro.dorsaren.micropos

data class Operator(
  val id: Long,
  val name: String,
  val manager: Boolean,
  val position: String,
  val onShift: Boolean,
  val hasPin: Boolean
)
