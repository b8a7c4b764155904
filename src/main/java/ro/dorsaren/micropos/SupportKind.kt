/*
 * Three support export kinds, each carrying a string resource as its title.
 */
package ro.dorsaren.micropos

enum class SupportKind(val title: Int) {
    TICKET(R.string.support_new_ticket),
    LOG(R.string.support_send_log),
    LAST_ERROR(R.string.support_last_error)
}
