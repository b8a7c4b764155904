/*
 * Shows a modal grid of category tiles, three per row, and passes the key of the tapped tile to
 * choose after closing the dialog. The adapter builds or reuses one Button per choice and marks
 * the tile whose key equals selected as active. The dialog variable is captured by every click
 * listener but is assigned only after the grid exists, so the dialog is created and shown before
 * any tap can reach it. Once shown, the window is resized to a bounded width and most of the
 * screen height.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView

internal fun Activity.showCategoryPicker(choices: List<CategoryChoice>, selected: String?, choose: (String?) -> Unit) {
    // Declared before the grid so tile listeners can capture it; it is assigned before show, so no
    // tap can find it uninitialized.
    lateinit var dialog: AlertDialog
    val grid = GridView(this).apply {
        numColumns = 3
        stretchMode = GridView.STRETCH_COLUMN_WIDTH
        horizontalSpacing = px(6)
        verticalSpacing = px(6)
        setPadding(px(12), px(10), px(12), px(10))
        clipToPadding = false
        contentDescription = "Toate categoriile"
        adapter = object : BaseAdapter() {
            override fun getCount() = choices.size
            override fun getItem(position: Int) = choices[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, reused: View?, parent: ViewGroup): View {
                val choice = getItem(position)
                val active = choice.key == selected
                // A recycled view is reused only if it is a Button, and every property is set
                // again below because it still carries the previous position's text, state and
                // listener.
                val tile = (reused as? Button) ?: Button(this@showCategoryPicker)
                catalogButton(tile, active)
                tile.text = choice.label
                tile.isSelected = active
                tile.setAllCaps(false)
                tile.textSize = 14f
                tile.maxLines = 3
                tile.ellipsize = TextUtils.TruncateAt.END
                tile.contentDescription = choice.label
                tile.minHeight = px(60)
                tile.setPadding(px(6), px(4), px(6), px(4))
                tile.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, px(64))
                tile.setOnClickListener {
                    // The dialog is dismissed before choose runs, so the callback's work happens
                    // with the picker already closing.
                    dialog.dismiss()
                    choose(choice.key)
                }
                return tile
            }
        }
    }
    dialog = PosAlertBuilder(this)
        .setCustomTitle(editorHeader("Selectează categoria"))
        .setView(grid)
        .setNegativeButton(R.string.ui_close, null)
        .create()
    dialog.show()
    styleEditor(dialog)
    // Width is the smaller of px(600) and the screen width minus px(16); height is 70% of the
    // screen, e.g. 2000 pixels gives 1400. This is set after show.
    dialog.window?.setLayout(
        minOf(px(600), resources.displayMetrics.widthPixels - px(16)),
        (resources.displayMetrics.heightPixels * 0.70f).toInt()
    )
}
