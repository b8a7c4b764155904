package ro.dorsaren.micropos

/** A sellable article with its group, name, price and optional product id. */
data class SaleChoice(val group: String, val name: String, val price: Long, val productId: Long = 0)
