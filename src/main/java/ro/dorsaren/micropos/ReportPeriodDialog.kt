/*
 * Lets the user pick a report period, either from a grid of preset buttons or as a custom range
 * edited on a date picker. open() packs the preset name and the first and last day into the
 * arguments. onCreateDialog rebuilds from, to and editingEnd from saved state or those arguments,
 * then builds one of the two layouts. A chosen preset or the Apply button reports back through the
 * host's applyPeriod. The custom choice dismisses this instance and shows a new one with manual
 * set, so the preset grid and the calendar never share one dialog.
 */
package ro.dorsaren.micropos

import android.app.Dialog
import android.app.DialogFragment
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Calendar

class ReportPeriodDialog : DialogFragment() {

    /**
     * Re-read on every use; the cast fails if the host activity is not a ReportScreen or the
     * fragment is detached.
     */
    private val screen get() = activity as ReportScreen

    /**
     * First and last day of the range in millis, both inclusive; editingEnd says which of them the
     * picker currently changes.
     */
    private var from = 0L
    private var to = 0L          // inclusiv
    private var editingEnd = false

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val requestArgs = requireNotNull(arguments)
        val manual = requestArgs.getBoolean("manual")
        // Saved state wins over the arguments, so a range edited before recreation is kept rather
        // than reset to the opening values.
        from = savedInstanceState?.getLong("from") ?: requestArgs.getLong("from")
        to = savedInstanceState?.getLong("to") ?: requestArgs.getLong("to")
        editingEnd = savedInstanceState?.getBoolean("editingEnd") ?: false

        val root = column().apply { setPadding(screen.px(12), screen.px(4), screen.px(12), screen.px(8)) }
        val builder = PosAlertBuilder(screen).setTitle(
            if (manual) R.string.report_custom else R.string.report_period_title
        )
            .setView(ScrollView(screen).apply { addView(root) })
            .setNegativeButton(R.string.ui_cancel_2, null)

        if (manual) {
            buildCalendar(root)
            // Only the manual layout has Apply; to is inclusive, so it goes through nextDay before
            // becoming the period end, and no preset is passed.
            builder.setPositiveButton(R.string.report_apply) { _, _ ->
                screen.applyPeriod(null, ReportPeriod(from, ReportPeriod.nextDay(to)))
            }
        } else {
            val currentName = requestArgs.getString("preset")
            val presetButtons = ReportPreset.values().map { preset ->
                choice(getString(preset.title)) {
                    screen.applyPeriod(preset, preset.period())
                    dismiss()
                }.also {
                    // The preset matching the name the dialog was opened with is drawn selected.
                    style(it, preset.name == currentName)
                }
            } + choice(getString(R.string.report_custom)) {
                // Taken before dismiss(), while the fragment is still attached and screen can
                // still be resolved.
                val owner = screen.fragmentManager
                dismiss()
                ReportPeriodDialog().apply {
                    // A copy of the arguments, so the new dialog starts from the same preset, from
                    // and to, with only manual added.
                    arguments = Bundle(requestArgs).apply { putBoolean("manual", true) }
                }.show(owner, "report-custom-period")
            }.also {
                // With no preset name the current period is custom, so this button is the selected
                // one.
                style(it, currentName == null)
            }
            // The 11 presets plus custom make 12 buttons, i.e. 6 full rows; an odd count would
            // pass one button as both first and last.
            presetButtons.chunked(2).forEach { pair ->
                root.addRow(pair.first(), pair.last())
            }
        }
        return builder.create()
    }

    /** Latimea dialogului: cel mult 480, dar nu mai lata decat fereastra. */
    override fun onStart() {
        super.onStart()
        // E.g. on a window 400 px wide with px(12) = 24, the width is 376; before layout the decor
        // width can be 0, giving a negative width, and the default size is then kept.
        val width = minOf(screen.px(480), screen.window.decorView.width - screen.px(12))
        if (width > 0) dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putLong("from", from)
        out.putLong("to", to)
        out.putBoolean("editingEnd", editingEnd)
    }

    private fun column(): LinearLayout = LinearLayout(screen).apply {
        orientation = LinearLayout.VERTICAL
    }

    /** Doua optiuni pe rand, ambele egal latite. */
    private fun LinearLayout.addRow(first: Button, second: Button) {
        addView(
            LinearLayout(screen).apply {
                // Off so the two-line From/To labels do not push their buttons out of line with
                // each other.
                isBaselineAligned = false
                // Zero width with weight 1 on both children splits the row evenly.
                addView(first, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
                addView(second, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                    marginStart = screen.px(6)
                })
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = screen.px(6) },
        )
    }

    /** Optiune stil pastila; selectia se marcheaza prin style(). */
    private fun choice(label: String, action: () -> Unit): Button = Button(screen).apply {
        text = label
        isAllCaps = false
        textSize = 15f
        // Both View and TextView minimum widths are cleared so a button can shrink to half a
        // narrow row.
        minWidth = 0
        minimumWidth = 0
        minHeight = screen.px(48)
        setPadding(screen.px(6), screen.px(5), screen.px(6), screen.px(5))
        // Every choice starts unselected; selection is applied later by calling style() again.
        style(this, false)
        setOnClickListener { action() }
    }

    private fun style(button: Button, selected: Boolean) {
        button.isSelected = selected
        button.setTypeface(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
        button.setTextColor(screen.getColor(if (selected) R.color.pos_on_header else R.color.pos_ink))
        // A new ripple background is built on each call, since the fill color depends on the
        // selection.
        button.background = RippleDrawable(
            ColorStateList.valueOf(screen.getColor(R.color.pos_line)),
            surface(screen, if (selected) R.color.pos_header else R.color.pos_surface, R.color.pos_line, 10),
            null,
        )
    }

    private fun buildCalendar(root: LinearLayout) {
        lateinit var startButton: Button
        lateinit var endButton: Button
        // cat timp data e schimbata din cod, listenerul nu o trateaza ca alegere
        var updatingPicker = false
        val picker = DatePicker(screen).apply { firstDayOfWeek = Calendar.MONDAY }
        // Kept so the start date can go back to the picker's original lower bound after the end
        // date has raised it.
        val defaultMinDate = picker.minDate

        fun labels() {
            startButton.text = "${getString(R.string.report_from)}\n" +
                ReportPeriod.shortDate(from)
            endButton.text = "${getString(R.string.report_to)}\n" +
                ReportPeriod.shortDate(to)
            style(startButton, !editingEnd)
            style(endButton, editingEnd)
        }

        // The picker is moved to the date being edited while updatingPicker is set, so its
        // listener does not treat the move as a user choice.
        fun edit(end: Boolean) {
            editingEnd = end
            updatingPicker = true
            // capatul nu poate fi ales inainte de inceput
            picker.minDate = if (end) from else defaultMinDate
            Calendar.getInstance().apply {
                timeInMillis = if (end) to else from
                picker.updateDate(
                    get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)
                )
            }
            updatingPicker = false
            labels()
        }

        // Labels stay empty here; edit() at the end fills them, and lateinit is needed because
        // labels() refers to both buttons.
        startButton = choice("") { edit(end = false) }
        endButton = choice("") { edit(end = true) }
        root.addRow(startButton, endButton)

        root.addView(
            picker,
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )
        val initial = Calendar.getInstance().apply { timeInMillis = if (editingEnd) to else from }
        picker.init(
            initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)
        ) { _, year, month, day ->
            if (updatingPicker) return@init
            // clear() drops the time of day, so the chosen date is local midnight.
            val chosen = Calendar.getInstance().apply {
                clear(); set(year, month, day)
            }.timeInMillis
            // o selectie invalida se rezolva prin mutarea capatului, nu printr-o eroare
            if (editingEnd) {
                // E.g. from 10 March and an end picked on 5 March gives to = 10 March.
                to = maxOf(from, chosen)
            } else {
                from = chosen
                // Moving the start past the end drags the end along to the same day.
                to = maxOf(to, from)
            }
            labels()
        }
        // Restores which end was being edited, its minDate limit and the labels.
        edit(editingEnd)
    }

    companion object {
        fun open(screen: ReportScreen, preset: ReportPreset?, period: ReportPeriod) {
            // Fallback for open-ended periods: a missing end shows today.
            val now = ReportPeriod.day(System.currentTimeMillis())
            ReportPeriodDialog().apply {
                arguments = Bundle().apply {
                    putString("preset", preset?.name)
                    putLong("from", period.from ?: now)
                    // until e exclusiv; ultima zi inclusa e cea dinaintea lui
                    putLong("to", period.until?.let { ReportPeriod.day(it - 1) } ?: now)
                }
            }.show(screen.fragmentManager, "report-period")
        }
    }
}
