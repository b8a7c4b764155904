/*
 * Pairs an identifier with an ordered list of command strings.
 */
package ro.dorsaren.micropos

data class Dispatch(val id: String, val commands: List<String>)
