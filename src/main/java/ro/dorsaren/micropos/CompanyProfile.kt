/*
 * Holds the company's name, CUI, address and VAT payer flag.
 */
package ro.dorsaren.micropos

data class CompanyProfile(
    val name: String = "",
    val cui: String = "",
    val address: String = "",
    val vatPayer: Boolean = false,
)
