package ro.dorsaren.micropos

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import android.widget.ArrayAdapter
import android.widget.Spinner
import java.util.Locale

/** Manual UI language selection and a context that forces resource resolution to it. */
object PosLanguage {

    /**
     * Parallel to names by position, so the spinner index maps straight to a tag; reordering one
     * list means reordering the other.
     */
    private val tags = listOf("ro-RO", "en-US", "hu-HU", "es-ES", "nl-NL")

    private val names = listOf("Română", "English", "Magyar", "Español", "Nederlands")

    fun selected(context: Context): String {
        val stored = context.getSharedPreferences("display", Context.MODE_PRIVATE)
            .getString("language", tags.first())
        // A stored tag not in the list, or none at all, falls back to the first entry.
        return stored?.takeIf { it in tags } ?: tags.first()
    }

    /** Whether the dark theme was chosen. */
    fun dark(base: Context): Boolean = base
        .getSharedPreferences("display", Context.MODE_PRIVATE)
        .getBoolean("darkTheme", false)

    /** A copy of [base] whose locale is the user's choice and whose UI mode follows [darkMode],
     * which defaults to the stored dark-theme preference. */
    fun context(base: Context, darkMode: Boolean = dark(base)): Context {
        val locale = Locale.forLanguageTag(selected(base))
        val configuration = Configuration(base.resources.configuration)
        // Only the night bits are replaced; the other uiMode bits are kept.
        configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (darkMode) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        configuration.setLocales(LocaleList(locale))
        return base.createConfigurationContext(configuration)
    }

    /** A spinner preselected with the current choice. */
    fun picker(context: Context): Spinner = Spinner(context).apply {
        contentDescription = context.getString(R.string.ui_language)
        adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_dropdown_item,
            names,
        )
        // selected() only returns a listed tag, so indexOf never gives -1 here.
        setSelection(tags.indexOf(selected(context)))
        minimumHeight = px(context, 48)
    }

    /** Persists the selected index; true when it differs from before. */
    fun save(context: Context, selection: Int): Boolean {
        // An index outside the list, such as -1 for no selection, saves nothing.
        val tag = tags.getOrNull(selection) ?: return false
        // Returns false when the choice is unchanged, so callers can skip reapplying it.
        if (tag == selected(context)) return false
        context.getSharedPreferences("display", Context.MODE_PRIVATE)
            .edit()
            .putString("language", tag)
            .apply()
        return true
    }
}
