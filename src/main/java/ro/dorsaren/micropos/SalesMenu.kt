/*
 * Builds and shows the sales screen's navigation menu as a left-anchored, full-height Dialog: a
 * fixed header with a title and a close button sits above a scrolling vertical list of rows. The
 * top-level entries are always present. Managers also get two collapsible folders, and the child
 * rows of each folder are created only the first time it is opened. Every entry row dismisses the
 * dialog and then calls navigate with its title string resource id, so the caller tells
 * destinations apart by that id. The row, icon, ripple and divider helpers share the icon typeface
 * and colours, and folder rows map the expand and collapse accessibility actions onto their own
 * click toggle.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Modal menu of the sales screen, anchored full-height at the left; managers also get the administration and settings groups. */
fun showSalesMenu(
    activity: Activity,
    icons: Typeface,
    manager: Boolean,
    navigate: (Int) -> Unit,
) {
    // Created first because the close button and every row listener capture it in order to dismiss
    // it.
    val dialog = Dialog(activity)
    // The title feature has to be requested before setContentView below, or the window refuses it.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val ink = activity.getColor(R.color.pos_ink)
    val surface = activity.getColor(R.color.pos_surface)

    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(surface)
    }

    val header = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(activity.px(16), 0, activity.px(4), 0)
        setBackgroundColor(activity.getColor(R.color.pos_header))
    }
    header.addView(
        TextView(activity).apply {
            setText(R.string.ui_menu)
            textSize = 21f
            setTypeface(null, Typeface.BOLD)
            setTextColor(activity.getColor(R.color.pos_on_header))
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    // The icon helper hides glyphs from accessibility, so this one is made focusable and announced
    // again with a close description; it keeps a 48dp square touch target.
    header.addView(
        icon(activity, icons, "\uE1B2").apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            contentDescription = activity.getString(R.string.ui_close)
            isFocusable = true
            setOnClickListener { dialog.dismiss() }
            ripple(this, activity)
        },
        activity.px(48),
        activity.px(48),
    )
    // The header keeps a fixed 56dp height while the ScrollView added next takes the rest.
    root.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, activity.px(56))

    // Holds every top-level row, divider and folder container; entry compares its parent against
    // this view by identity to decide between top-level and nested styling.
    val list = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, activity.px(4), 0, activity.px(8))
    }
    root.addView(
        ScrollView(activity).apply { addView(list) },
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
    )

    // Adds a row to parent and wires it to dismiss the menu and then navigate with titleId. A
    // parent other than list gets the indented, smaller child style. A non-null detail replaces
    // both the visible label and the spoken description, while the destination id stays titleId.
    fun entry(titleId: Int, glyph: String, parent: LinearLayout = list, detail: String? = null) {
        val row = row(
            activity, icons, ink, parent, titleId, glyph,
            child = parent !== list,
        )
        // Child index 1 is the label TextView because row always adds the icon first and the label
        // second.
        if (detail != null) {
            (row.getChildAt(1) as TextView).text = detail
            row.contentDescription = detail
        }
        row.setOnClickListener { dialog.dismiss(); navigate(titleId) }
    }

    // Adds a top-level row, appends a chevron to it as a third child, and places a hidden
    // container directly after it in list, so the container's rows expand right beneath the folder
    // row.
    fun folder(titleId: Int, glyph: String, populate: (LinearLayout) -> Unit) {
        val row = row(activity, icons, ink, list, titleId, glyph)
        val chevron = icon(activity, icons, "\uE073", 18).apply {
            setTextColor(ink)
        }
        row.addView(chevron, activity.px(28), activity.px(32))
        val children = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        list.addView(children)
        // The toggle direction comes from the container's current visibility. populate runs only
        // while the container is still empty, so it normally runs once. Any check inside it, such
        // as CatalogAuthority.managed or AppUpdates.available, is evaluated when the folder is
        // first opened rather than when the menu is built. A populate that adds nothing runs again
        // on the next open.
        row.setOnClickListener {
            val opening = children.visibility != View.VISIBLE
            if (opening && children.childCount == 0) populate(children)
            children.visibility = if (opening) View.VISIBLE else View.GONE
            chevron.text = if (opening) "\uE071" else "\uE073"
        }
        // Announces collapse while the container is visible and expand while it is gone. It routes
        // a matching request through performClick, so screen readers reuse the same toggle, lazy
        // population included. Other actions fall through to the default handling.
        row.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(
                    if (children.visibility == View.VISIBLE) AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
                    else AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND,
                )
            }

            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                if (
                    (action == AccessibilityNodeInfo.ACTION_EXPAND && children.visibility == View.GONE) ||
                    (action == AccessibilityNodeInfo.ACTION_COLLAPSE && children.visibility == View.VISIBLE)
                ) return host.performClick()
                return super.performAccessibilityAction(host, action, args)
            }
        }
    }

    // These entries appear for every user, whatever the manager flag.
    entry(R.string.ui_sales, "\uE160")
    entry(R.string.ui_issued_documents, "\uE0D3")
    entry(R.string.ui_reports, "\uE2A3")
    entry(R.string.amef_title, "\uE5FA")
    entry(R.string.support_title, "\uE145")
    // The divider and both folders are added only for managers; non-managers see the logout entry
    // directly below the common entries.
    if (manager) {
        list.divider(activity)
        folder(R.string.ui_administration, "\uE335") { entries ->
            if (CatalogAuthority.managed(activity.application)) {
                entry(R.string.catalog_synchronizations, "\uE145", entries)
            } else {
                entry(R.string.catalog_products, "\uE12D", entries)
                entry(R.string.online_catalog_title, "\uE145", entries)
                entry(R.string.catalog_categories, "\uE360", entries)
                entry(R.string.catalog_units_of_measure, "\uE14F", entries)
                entry(R.string.catalog_vat_rates, "\uE136", entries)
                entry(R.string.ui_users, "\uE1A4", entries)
                entry(R.string.catalog_payment_methods, "\uE0AE", entries)
            }
        }
        folder(R.string.ui_settings, "\uE158") { entries ->
            entry(R.string.cloud_title, "\uE145", entries)
            entry(R.string.ui_display, "\uE121", entries)
            if (!CatalogAuthority.managed(activity.application)) {
                entry(R.string.ui_company, "\uE290", entries)
            }
            entry(R.string.ui_fiscalnet, "\uE145", entries)
            entry(R.string.scale_title, "\uE212", entries)
            entry(R.string.terminal_title, "\uE0AE", entries)
            entry(R.string.ui_local_backup, "\uE3AF", entries)
            // When AppUpdates.available() returns an update, the label and description show the
            // formatted message with its version; when it returns null, the plain update title
            // stays. Either way, a click navigates with R.string.update_title.
            entry(
                R.string.update_title,
                "\uE145",
                entries,
                AppUpdates.available()?.let { activity.getString(R.string.update_menu_available, it.version) },
            )
        }
    }
    list.divider(activity)
    entry(R.string.ui_logout, "\uE112")

    // Anchored at the top-left, full height, at most 320dp wide and never wider than the screen minus 40dp.
    dialog.setContentView(withExpiryNotice(activity, root))
    // Tapping outside the menu closes it without navigating.
    dialog.setCanceledOnTouchOutside(true)
    dialog.window?.apply {
        // A transparent window background lets only root's surface colour show, so no default
        // dialog frame appears around the menu.
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        setGravity(Gravity.TOP or Gravity.START)
        // The decor view can still report 0 width before its first layout, so the display width is
        // used instead. On a 1080px screen at density 3, this gives min(960, 1080 - 120) = 960px.
        // On an 800px screen at density 2, it gives min(640, 800 - 80) = 640px.
        val width = activity.window.decorView.width.let { if (it > 0) it else activity.resources.displayMetrics.widthPixels }
        setLayout(minOf(activity.px(320), width - activity.px(40)), ViewGroup.LayoutParams.MATCH_PARENT)
    }
    dialog.show()
}

/** Applies the theme's selectable-item ripple as the view's foreground. */
private fun ripple(view: View, activity: Activity) {
    // Resolves the theme attribute with resolveRefs set to true. A zero resourceId means the
    // attribute did not resolve to a drawable resource, and then the view is left without a
    // ripple.
    val value = TypedValue()
    activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
    // Setting it as the foreground leaves the view's own background untouched, which matters for
    // the icon views that carry a rounded surface background.
    if (value.resourceId != 0) view.foreground = activity.getDrawable(value.resourceId)
}

/** Centered glyph drawn with the icon typeface, hidden from accessibility. */
private fun icon(activity: Activity, icons: Typeface, glyph: String, size: Int = 20): TextView =
    TextView(activity).apply {
        text = glyph
        typeface = icons
        textSize = size.toFloat()
        gravity = Gravity.CENTER
        // The on-header colour suits row icons, which are drawn over a pos_header rounded
        // background; the folder chevron overrides it with ink because it sits on the plain
        // surface.
        setTextColor(activity.getColor(R.color.pos_on_header))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

/**
 * Builds a row of icon plus label, appends it to parent at full width and returns it. With child
 * set, it uses 48dp instead of 52dp minimum height, 32dp instead of 12dp start padding, a 30dp
 * instead of 36dp icon box, and 16sp regular instead of 17sp bold text. The row carries the title
 * as its content description, and the label is hidden from accessibility, so screen readers
 * announce each row once.
 */
private fun row(
    activity: Activity,
    icons: Typeface,
    ink: Int,
    parent: LinearLayout,
    titleId: Int,
    glyph: String,
    child: Boolean = false,
): LinearLayout {
    val row = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = activity.px(if (child) 48 else 52)
        setPaddingRelative(activity.px(if (child) 32 else 12), activity.px(3), activity.px(12), activity.px(3))
        isFocusable = true
        contentDescription = activity.getString(titleId)
        ripple(this, activity)
    }
    val size = if (child) 30 else 36
    // The icon box is size dp square with a rounded pos_header surface of radius 9 behind the
    // glyph; glyph size is 17 for child rows and 20 otherwise.
    row.addView(
        icon(activity, icons, glyph, size = if (child) 17 else 20).apply { background = activity.surface(R.color.pos_header, radius = 9) },
        activity.px(size),
        activity.px(size),
    )
    row.addView(
        TextView(activity).apply {
            setText(titleId)
            setTextColor(ink)
            textSize = if (child) 16f else 17f
            if (!child) setTypeface(null, Typeface.BOLD)
            setPaddingRelative(activity.px(12), 0, 0, 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    return row
}

/** Hairline separating the menu's sections. */
private fun LinearLayout.divider(activity: Activity) {
    // A 1dp line inset 12dp at each side with 4dp above and below.
    addView(
        View(activity).apply { setBackgroundColor(activity.getColor(R.color.pos_line)) },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.px(1)).apply {
            setMargins(activity.px(12), activity.px(4), activity.px(12), activity.px(4))
        },
    )
}
