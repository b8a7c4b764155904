/*
 * Checks that a sale saved from the cart reads back whole. After checkoutCart, a held sale and an
 * issued one are each found by savedSale and history. The checks cover state, amount, reference or
 * info, operator name, and a stamp taken during the call.
 */
package ro.dorsaren.micropos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A sale row read back as a Sale after the app's own cart flow. */
@RunWith(RobolectricTestRunner::class)
class SaleTest {
    private val app = RuntimeEnvironment.getApplication() as PosApp
    private val store = app.store

    /** One PIN-less operator on shift (picked by PosApp.operator()) and a 12,50 lei coffee in the cart. */
    @Before
    fun cart() {
        app.operators.save(Operator(0, "Ana Pop", true, "Casier", true, false), null)
        val catalog = CatalogStore(store)
        val id = catalog.saveArticle(Article(Product(0, "Cafea", 1250, 1, "Băuturi")))
        // 2000 thousandths is two coffees, so the sale amount is 2 × 1250 = 2500.
        CatalogCart.add(store, catalog.article(store.product(id)!!), 1250, 2000, emptyList())
    }

    @Test
    fun aHeldSaleReadsBackWithItsReferenceOperatorAndStamp() {
        val id = store.checkoutCart().id
        // Checking out alone stores no sale.
        assertNull(store.savedSale(id))
        val before = System.currentTimeMillis()
        store.hold("Masa 4")
        val after = System.currentTimeMillis()
        val sale = store.history().single()
        assertEquals(listOf(id, "held", 2500L, "Masa 4", "Ana Pop"),
            listOf(sale.id, sale.state, sale.amount, sale.reference, sale.operatorName))
        // The stamp is set while hold runs.
        assertTrue(sale.time in before..after)
        assertEquals(sale, store.savedSale(id))
    }

    @Test
    fun anIssuedSaleReadsBackWithItsStateInfoAndAmount() {
        val snapshot = store.checkoutCart()
        val before = System.currentTimeMillis()
        val dispatch = store.begin(snapshot, listOf(Payment(Tender.CASH, 2500)))
        val after = System.currentTimeMillis()
        store.finish(dispatch.id, "issued", "Bon 17")
        val sale = store.savedSale(snapshot.id)!!
        assertEquals(listOf(snapshot.id, "issued", 2500L, "Bon 17", "", "Ana Pop"),
            listOf(sale.id, sale.state, sale.amount, sale.info, sale.reference, sale.operatorName))
        // The stamp falls between the times taken around begin, so it is set when the sale starts,
        // not when finish marks it issued.
        assertTrue(sale.time in before..after)
        // The issued sale has no reference and is the only entry in history.
        assertEquals(listOf(sale), store.history())
    }
}
