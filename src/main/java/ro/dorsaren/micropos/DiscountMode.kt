/*
 * Lists the two forms a discount can take: a percent or a value.
 */
package ro.dorsaren.micropos

enum class DiscountMode { PERCENT, VALUE }
