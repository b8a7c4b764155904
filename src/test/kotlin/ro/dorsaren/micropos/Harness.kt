package ro.dorsaren.micropos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/** Shared test set-up: the app as the launcher starts it, with the FiscalNet stand-in installed. */
internal object Harness {
    val app: PosApp get() = RuntimeEnvironment.getApplication() as PosApp

    /** Installs the FiscalNet stand-in, whose access check keeps refusing. */
    fun fiscalNet(): PosApp = app.also { FiscalNetStandIn.install(it) }

    /**
     * Test-only, never the app or a stand-in: leaves the app's FiscalNetSession as a passed access
     * check leaves it (observing the installed driver, an accepted result valid for an hour).
     * The stand-in still refuses, so the app's next read closes the gate again.
     */
    fun passAccessCheck(): PosApp = fiscalNet().also {
        it.fiscalNetSession.observe(it)
        it.fiscalNetSession.accept(FiscalNetAccess(0, System.currentTimeMillis() + 3_600_000))
    }

    /** A company and a signed-in, PIN-less manager on shift, as first-run setup leaves them. */
    fun manager(): Operator {
        app.operators.saveCompany(CompanyProfile("Cafeneaua Test SRL", "12345678", "Str. Lungă 1, Brașov", true))
        val id = app.operators.save(Operator(0, "Ana Pop", true, "Administrator", true, false), null)
        app.operatorId = id
        return app.operators.list().single { it.id == id }
    }

    /** A few articles: a coffee, a weighed cheese and a variable-price service. */
    fun catalogue(): CatalogStore = CatalogStore(app.store).apply {
        saveTax(null, CatalogTax(2, 900))
        saveArticle(Article(Product(0, "Espresso", 1000, 1, "Cafea"), barcode = "5940000000017"))
        saveArticle(Article(Product(0, "Brânză", 4500, 2, "Lactate"), unit = "kg", weighted = true))
        saveArticle(Article(Product(0, "Serviciu", 0, 1, "Servicii"), variable = true))
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { settle() }

    /** Runs the main looper while background work posts its results. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** This view and every view under it, depth first. */
internal fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)
