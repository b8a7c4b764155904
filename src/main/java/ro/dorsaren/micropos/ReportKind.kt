/*
 * The four report types, each holding the string resource id of its title.
 */
package ro.dorsaren.micropos

enum class ReportKind(val title: Int) {
    DAILY(R.string.report_daily),
    PRODUCTS(R.string.report_products),
    CATEGORIES(R.string.report_categories),
    ATTRIBUTES(R.string.report_attributes),
}
