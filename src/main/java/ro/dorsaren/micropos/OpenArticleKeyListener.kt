package ro.dorsaren.micropos

import android.app.AlertDialog
import android.view.KeyEvent
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Holds the Ref cells themselves, not their values, so any update made while handling one key
 * event carries over to later events and the enclosing code.
 */
internal class OpenArticleKeyListener(
    private val dialog: AlertDialog,
    private val previousField: Ref.ObjectRef<EditText>,
    private val lastKey: Ref.LongRef,
    private val before: Ref.ObjectRef<String>,
    private val from: Ref.IntRef,
    private val to: Ref.IntRef,
    private val activity: AdminCatalogActivity,
    private val barcode: EditText
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return AdminCatalogActivity.handleHardwareKey(dialog, previousField, lastKey, before, from, to, activity, barcode, event)
    }
}
