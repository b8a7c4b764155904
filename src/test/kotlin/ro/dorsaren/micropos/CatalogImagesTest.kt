/*
 * Covers article images in the editor: an online search through CommonsHost, a download from a
 * typed link, a picked file, removal, and the tiles on the sales grid. Each test opens
 * AdminCatalogActivity with a productId and clicks dialog views found by their label text. Stored
 * bytes are checked with catalog.image against CatalogImage.download of the same CommonsHost link.
 * setUp starts CommonsHost and resolves Espresso's id before any test runs.
 */
package ro.dorsaren.micropos

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.CommonsHost

/** Article images: online search, a link, a picked file, removal, and the sales tile. */
@RunWith(RobolectricTestRunner::class)
class CatalogImagesTest {
    private val app get() = Harness.app
    private lateinit var catalog: CatalogStore
    private var espresso = 0L

    @Before fun setUp() {
        Harness.passAccessCheck(); Harness.manager()
        catalog = Harness.catalogue()
        espresso = app.store.products().first { it.name == "Espresso" }.id
        CommonsHost.start()
    }

    @After fun tearDown() = FiscalNetStandIn.stop()

    /**
     * Depth-first search for the first TextView with exactly this text, skipping EditText; returns
     * null when nothing matches.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this !is EditText && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun click(text: Int) = dialog().window!!.decorView.find(dialog().context.getString(text))!!.performClick()
    /**
     * Goes from the label TextView to the field through its labelFor id.
     */
    private fun field(label: Int): EditText = dialog().window!!.decorView.let {
        it.findViewById(((it.find(dialog().context.getString(label)) as TextView).labelFor))
    }
    private fun editor(id: Long) = Harness.start(AdminCatalogActivity::class.java,
        Intent(app, AdminCatalogActivity::class.java).putExtra("productId", id))
    private fun save(editor: AlertDialog) {
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Harness.settle()
    }
    private fun png(title: String) = CatalogImage.download(CommonsHost.thumb(title))

    @Test fun anImageFoundOnlineIsSavedWithTheArticle() {
        editor(espresso)
        val article = dialog()
        // The search opens its own dialog, and the positive button there starts the search.
        click(R.string.catalog_search_images_online); Harness.settle(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.settle(40)
        val hits = dialog()
        // The matching text's parent is the row that takes the click.
        val row = hits.window!!.decorView.find("Espresso beans")!!.parent as View
        assertNotNull(hits.window!!.decorView.find("Espresso cup"))
        row.performClick(); Harness.settle(40)
        // The article editor was captured before the nested dialogs opened, because dialog() now
        // returns the results list.
        save(article)
        // The saved link is the thumbnail link of the chosen hit, and the stored bytes equal a
        // fresh download of it.
        assertEquals(CommonsHost.thumb("Espresso beans.png"), catalog.article(app.store.product(espresso)!!).imageUrl)
        assertTrue(catalog.image(espresso)!!.contentEquals(png("Espresso beans.png")))
    }

    @Test fun anImageDownloadedFromALinkIsSavedAndRemovedAgain() {
        editor(espresso)
        val article = dialog()
        val link = CommonsHost.thumb("Cheese wheel.png", 120)
        field(R.string.catalog_image_link).setText(link)
        click(R.string.catalog_download_from_link); Harness.settle(40)
        save(article)
        assertTrue(catalog.image(espresso)!!.contentEquals(CatalogImage.download(link)))
        editor(espresso)
        // Removing the image and saving leaves no stored bytes for the article.
        click(R.string.catalog_remove_image)
        save(dialog())
        assertNull(catalog.image(espresso))
    }

    @Test fun aChosenFileIsSavedAndTheTileShowsIt() {
        // Cheese has only a link: its tile fetches it through ProductLinkImages.
        val cheese = app.store.products().single { it.name == "Brânză" }
        catalog.saveArticle(catalog.article(cheese).copy(imageUrl = CommonsHost.thumb("Cheese wheel.png", 64)))
        // Position 1 in the article list is the one whose save gives Espresso its image, as the
        // assertion after the call shows.
        val main = throughSalesScreen(R.string.ui_edit_product, pick = 1) { activity ->
            val article = dialog()
            click(R.string.catalog_choose_image)
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            val bytes = png("Orange juice glass.png")
            val uri = Uri.parse("content://picker/orange.png")
            // A supplier hands out a fresh stream each time the uri is opened.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
            save(article)
        }
        assertNotNull(catalog.image(espresso))
        fun View.grid(): ProductGrid? = this as? ProductGrid
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).grid() } }
        val grid = main.window.decorView.grid()!!
        // The tile's ImageView is the first child of the first child of the row view the adapter
        // builds.
        fun photo(id: Long) = (0 until grid.adapter.count).first { grid.adapter.getItemId(it) == id }.let {
            ((grid.adapter.getView(it, null, grid) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        }
        val (stored, linked) = photo(espresso) to photo(cheese.id)
        // Settling after the views are built lets the linked image finish loading before the sizes
        // are read.
        Harness.settle(40)
        // The picked file is 500×375; the linked image is 64×48, with its width matching the 64
        // asked of CommonsHost.thumb.
        assertEquals(listOf(500, 375, 64, 48), listOf(stored, linked).flatMap {
            (it.drawable as BitmapDrawable).bitmap.let { bitmap -> listOf(bitmap.width, bitmap.height) } })
    }
}
