/*
 * Builds a scrollable vertical form and shows it in a dialog. Each call to label, section, input,
 * check, button or select appends a view to body, so fields appear in the order they are created.
 * body sits inside scroll, and showActions or show hands scroll to a dialog once all fields are
 * added; a view can have only one parent, so each instance is shown once. show runs onSave and
 * dismisses the dialog only when onSave returns without throwing. hardwareKey is read on each key
 * event, so it may be set before or after the inputs are built.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.StringRes

/** Reusable compact dialog form. The title becomes the dialog heading and each field is an explicit label/input pair. */
class CatalogForm(val activity: Activity) {
    val scroll = ScrollView(activity)
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        isFocusableInTouchMode = true
        setPadding(activity.px(18), activity.px(6), activity.px(18), activity.px(12))
    }

    /**
     * ScrollView takes a single direct child, so every field goes into body rather than into
     * scroll.
     */
    init { scroll.addView(body) }

    /**
     * Appends the heading and returns it, so input and select can point its labelFor at the field
     * they add next.
     */
    fun label(title: String) = TextView(activity).apply {
        text = title
        setTextColor(activity.getColor(R.color.pos_ink))
        textSize = 14f
        setTypeface(null, android.graphics.Typeface.BOLD)
        setPadding(0, activity.px(10), 0, activity.px(4))
    }.also(body::addView)

    /**
     * Unlike label, this takes a string resource, returns nothing and adds a top margin of
     * activity.px(12) to separate groups of fields.
     */
    fun section(@StringRes title: Int) {
        body.addView(TextView(activity).apply {
            setText(title)
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(activity.getColor(R.color.pos_ink))
            background = activity.surface(R.color.pos_soft, null, 10)
            setPadding(activity.px(10), activity.px(8), activity.px(10), activity.px(8))
            // The accessibility heading property exists only from API 28, so older versions skip
            // it.
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = activity.px(12) })
    }

    /**
     * Shared by every input from this form; returning true consumes the key before the soft
     * keyboard sees it, while null or false passes it on.
     */
    var hardwareKey: ((KeyEvent) -> Boolean)? = null

    fun input(title: String, value: String = "", numeric: Boolean = false, signed: Boolean = false, textSelect: Boolean = false): EditText {
        val heading = label(title)
        return object : EditText(activity) {
            override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean =
                if (hardwareKey?.invoke(event) == true) true else super.onKeyPreIme(keyCode, event)
        }.apply {
            // labelFor refers to a view id, so the input needs a generated id before its heading
            // can be linked to it.
            id = View.generateViewId()
            heading.labelFor = id
            isSingleLine = true
            // The input type is changed only for decimal fields; others keep the default text
            // input. A signed field also allows a minus sign.
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                (if (signed) InputType.TYPE_NUMBER_FLAG_SIGNED else 0)
            setSelectAllOnFocus(textSelect)
            catalogField(this)
            setText(value)
            body.addView(this)
        }
    }

    /**
     * The checkbox text serves as its own label, so no separate label view is added.
     */
    fun check(title: String, value: Boolean = false) = CheckBox(activity).apply {
        text = title
        minimumHeight = activity.px(48)
        isChecked = value
        body.addView(this)
    }

    fun button(title: String, click: () -> Unit): Button {
        val button = Button(activity)
        button.catalogButton()
        button.text = title
        // The view passed to the listener is dropped; click takes no arguments.
        button.setOnClickListener { click() }
        body.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = activity.px(4) })
        return button
    }

    /**
     * Wraps the spinner in a bordered FrameLayout and adds that frame to body, but returns the
     * spinner itself so callers can read its selection.
     */
    fun select(title: String, choices: List<String>, selected: Int = 0): Spinner {
        val heading = label(title)
        return Spinner(activity).apply {
            id = View.generateViewId()
            heading.labelFor = id
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, choices)
            // Clamps the index, e.g. selected 5 with 3 choices becomes 2 and -1 becomes 0; empty
            // choices skip this because coerceIn(0, -1) would throw.
            if (choices.isNotEmpty()) setSelection(selected.coerceIn(0, choices.lastIndex))
            minimumHeight = activity.px(48)
        }.also { spinner ->
            body.addView(FrameLayout(activity).apply {
                background = activity.surface(R.color.pos_surface, R.color.pos_line, 10)
                setPadding(activity.px(4), 0, activity.px(4), 0)
                addView(spinner, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            })
        }
    }

    /**
     * Has only a close button and returns nothing, for forms whose buttons act directly.
     */
    fun showActions(@StringRes title: Int) {
        val dialog = PosAlertBuilder(activity)
            .setCustomTitle(editorHeader(activity, activity.getString(title)))
            .setView(scroll)
            .setNegativeButton(R.string.ui_close, null)
            .show()
        // Runs after show(), when the dialog's buttons exist.
        styleEditor(activity, dialog)
    }

    /**
     * The positive and neutral buttons get null listeners here and are rewired once the dialog is
     * shown; this stops AlertDialog from dismissing on click, so the dialog stays open when onSave
     * throws.
     */
    fun show(title: String, action: String, removeAction: (() -> Unit)? = null, onSave: () -> Unit): AlertDialog {
        val builder = PosAlertBuilder(activity)
            .setCustomTitle(editorHeader(activity, title))
            .setView(scroll)
            .setNegativeButton(activity.getString(R.string.catalog_cancel), null)
            .setPositiveButton(action, null)
        if (removeAction != null) builder.setNeutralButton(activity.getString(R.string.catalog_delete), null)
        val dialog = builder.create()
        // getButton returns the buttons only once the dialog is showing, so the listeners are
        // attached in the show callback.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // If onSave throws, dismiss is skipped and catalogError gets the exception,
                // leaving the user's input in place.
                try { onSave(); dialog.dismiss() } catch (e: Exception) { catalogError(activity, e) }
            }
            // Delete first asks for confirmation in a second dialog; only on confirm does
            // removeAction run and close the editor.
            if (removeAction != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                PosAlertBuilder(activity).setMessage(activity.getString(R.string.catalog_delete_this_record))
                    .setNegativeButton(activity.getString(R.string.catalog_cancel), null)
                    .setPositiveButton(activity.getString(R.string.catalog_delete)) { _, _ ->
                        try { removeAction(); dialog.dismiss() } catch (e: Exception) { catalogError(activity, e) }
                    }.show()
            }
        }
        dialog.show()
        styleEditor(activity, dialog)
        return dialog
    }
}
