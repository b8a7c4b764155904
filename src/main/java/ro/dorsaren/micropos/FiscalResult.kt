/*
 * Outcome of an issuing attempt, flagging a license rejection or a not-started state.
 */
package ro.dorsaren.micropos

data class FiscalResult(val issued: Boolean, val message: String, val licenseRejected: Boolean = false, val notStarted: Boolean = false)
