/*
 * Holds an extra key and a request code; allowed returns false for every activity.
 */
package ro.dorsaren.micropos

object DebugCloudSetup {
    const val EXTRA = "micropos.debugCloudSetup"
    const val LOGIN = 6107
    fun allowed(activity: LocalizedActivity) = false
}
