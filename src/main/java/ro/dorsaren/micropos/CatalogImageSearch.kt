/*
 * Lets the user search for a product image and passes the chosen picture's URL and bytes to a
 * callback. open shows a query form, then runs CommonsImages.search on a background thread behind
 * a non-cancelable progress dialog. Back on the UI thread, it either lists the hits through
 * showHits or offers a browser search instead. showHits builds one row per hit in a scrollable
 * dialog and downloads the full image when a row is tapped. A separate thread fills in the
 * thumbnails while the list is open.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** Search images and let the user choose one for a product. */
object CatalogImageSearch {
    /**
     * A blank trimmed query fails require inside the form's action, with the prompt text as the
     * exception message.
     */
    fun open(a: Activity, name: String, choose: (sourceUrl: String, photo: ByteArray) -> Unit) {
        val form = CatalogForm(a)
        val input = form.input(a.getString(R.string.catalog_product_name), name)
        form.show(a.getString(R.string.catalog_search_for_an_image), a.getString(R.string.catalog_search)) {
            val query = input.text.toString().trim()
            require(query.length > 0) { a.getString(R.string.catalog_enter_the_product_name) }
            val progress = ProgressDialog.show(
                a, a.getString(R.string.catalog_images), a.getString(R.string.catalog_searching_for_images), true, false)
            Thread {
                // runCatching turns both network errors and the empty-result require into one
                // failure, so both lead to the same alert.
                val result = runCatching {
                    CommonsImages.search(query).also {
                        require(it.isNotEmpty()) { a.getString(R.string.catalog_no_images_found) }
                    }
                }
                a.runOnUiThread {
                    // If the activity is finishing or destroyed, nothing is shown and choose is
                    // never called.
                    if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                    progress.dismiss()
                    result.onSuccess { showHits(a, it, choose) }
                    result.onFailure {
                        // When the exception has no message, the alert falls back to the
                        // service-unavailable text.
                        PosAlertBuilder(a)
                            .setTitle(a.getString(R.string.catalog_image_search))
                            .setMessage(catalogMessage(a, it.message ?: a.getString(R.string.catalog_service_unavailable)))
                            .setNegativeButton(a.getString(R.string.catalog_close), null)
                            .setPositiveButton(a.getString(R.string.catalog_search_in_browser)) { _, _ ->
                                runCatching {
                                    // Opens a web image search for the URL-encoded query; if no
                                    // app handles the intent, startActivity throws and only a
                                    // toast appears.
                                    a.startActivity(Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://duckduckgo.com/?iax=images&ia=images&kp=1&q=" + Uri.encode(query))))
                                }.onFailure {
                                    Toast.makeText(a, a.getString(R.string.catalog_no_browser_available), Toast.LENGTH_SHORT).show()
                                }
                            }
                            .show()
                    }
                }
            }.start()
        }
    }

    private fun showHits(a: Activity, hits: List<CommonsImages.Hit>, choose: (String, ByteArray) -> Unit) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val dialog = PosAlertBuilder(a).setTitle(a.getString(R.string.catalog_select_an_image))
            .setView(ScrollView(a).apply { addView(box) })
            .setNegativeButton(a.getString(R.string.catalog_cancel), null).create()

        // map builds the rows and also returns their ImageViews in hit order, so thumbs[index]
        // belongs to hits[index] in the loader thread.
        val thumbs = hits.map { hit ->
            val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
            val thumb = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            row.addView(thumb, LinearLayout.LayoutParams(a.px(76), a.px(68)))
            row.addView(TextView(a).apply {
                // A hit with a blank title shows its URL's host instead.
                text = hit.title.ifBlank { Uri.parse(hit.url).host }
                setPadding(a.px(10), 0, a.px(8), 0)
                maxLines = 3
            })
            row.setOnClickListener {
                // The picker closes before the download starts, so a failed download ends in an
                // error and not back at the list.
                dialog.dismiss()
                val progress = ProgressDialog.show(
                    a, a.getString(R.string.catalog_image), a.getString(R.string.catalog_downloading_image), true, false)
                    Thread {
                        val picture = runCatching { CommonsImages.photo(hit) }
                        a.runOnUiThread {
                            if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                            progress.dismiss()
                            picture.onSuccess { choose(hit.url, it) }
                            // Throwables that are not Exceptions are wrapped, because catalogError
                            // takes an Exception.
                            picture.onFailure { catalogError(a, it as? Exception ?: Exception(it)) }
                        }
                    }.start()
            }
            box.addView(row)
            thumb
        }
        dialog.show()
        // Fetch the thumbnails once the list is on screen; a hit that fails just
        // stays without a picture.
        Thread {
            // Thumbnails are fetched one at a time with the same full photo download. The loop
            // stops at the next hit once the dialog is dismissed by Cancel or a pick.
            hits.forEachIndexed { index, hit ->
                if (!dialog.isShowing) return@Thread
                runCatching { CommonsImages.photo(hit) }.onSuccess { bytes ->
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // decodeByteArray yields null for undecodable bytes, which leaves the
                    // thumbnail empty. isShowing is checked again because the dialog may close
                    // before this runs.
                    a.runOnUiThread { if (dialog.isShowing) thumbs[index].setImageBitmap(bitmap) }
                }
            }
        }.start()
    }
}
