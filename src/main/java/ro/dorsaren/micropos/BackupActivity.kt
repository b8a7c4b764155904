package ro.dorsaren.micropos

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.InputType
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Toast

import java.io.InputStream
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.withLock

/**
 * Local backup: save now, the daily copy into a chosen folder, restore from a file or from the
 * kept copies, and the MAUI catalog import. Open to a manager, or to anyone while no operator
 * exists yet (first-run setup).
 */
class BackupActivity : LocalizedActivity() {
    private val pos: PosApp get() = application as PosApp
    private val state = BackupScreenState()
    private lateinit var body: LinearLayout

    private fun allowed() = pos.operator()?.manager == true || pos.operators.list().isEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves body unset, so render checks isInitialized.
        if (!allowed()) return finish()
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(this@BackupActivity, 16), px(this@BackupActivity, 12), px(this@BackupActivity, 16), px(this@BackupActivity, 24))
        }
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            fitsSystemWindows = true
            setBackgroundColor(getColor(R.color.pos_paper))
            addView(FrameLayout(this@BackupActivity).apply {
                // The content is at most 660 dp wide and centered on wider screens.
                val size = resources.displayMetrics.widthPixels.coerceAtMost(px(this@BackupActivity, 660))
                addView(body, FrameLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            })
        })
        state.changed = { render() }
        render()
    }

    /**
     * A pending file that no running task owns is removed with the screen.
     */
    override fun onDestroy() {
        state.changed = null
        if (!state.replacing) state.file?.let { SQLiteDatabase.deleteDatabase(it) }
        state.file = null
        super.onDestroy()
    }

    private fun text(value: String, size: Float = 16f, bold: Boolean = false) =
        screenText(value, size, bold).also(body::addView)

    // Rights are checked again at click time, since the operator can change meanwhile.
    private fun button(title: Int, primary: Boolean = false, action: () -> Unit) =
        screenButton(body, title, primary) { if (allowed()) action() else finish() }.apply {
            // One task at a time: every action waits until the running one ends.
            isEnabled = !state.busy
        }

    private fun render() {
        if (!::body.isInitialized || isFinishing || isDestroyed) return
        // After a restore the operator is signed out, so the app starts over at sign-in with the
        // restored users.
        if (state.logoutRequired && !state.busy) {
            Toast.makeText(this, state.status, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            return finish()
        }
        val prefs = BackupStorage.prefs(this)
        val tree = prefs.getString("tree", null)?.let(Uri::parse)
        val recent = prefs.getString("recent", null)?.let(Uri::parse)
        body.removeAllViews()
        body.addView(editorHeader(this, getString(R.string.backup_title)))
        text(getString(R.string.backup_intro))
        text(if (state.busy) getString(R.string.backup_processing) else state.status, 16f, true).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }

        text(getString(R.string.backup_save), 19f, true)
        button(R.string.backup_save_now, true) {
            pick(Intent.ACTION_CREATE_DOCUMENT, SAVE) { putExtra(Intent.EXTRA_TITLE, BackupStorage.fileName()) }
        }

        text(getString(R.string.backup_auto), 19f, true)
        if (tree == null) {
            text(getString(R.string.backup_choose_parent))
            button(R.string.backup_choose_daily) { pick(Intent.ACTION_OPEN_DOCUMENT_TREE, FOLDER) }
        } else {
            text(getString(R.string.backup_enabled) + "\n" + getString(R.string.backup_folder) + ": " +
                DocumentsContract.getTreeDocumentId(tree))
            button(R.string.backup_change_folder) { pick(Intent.ACTION_OPEN_DOCUMENT_TREE, FOLDER) }
            button(R.string.backup_stop) {
                BackupStorage.stop(this)
                state.status = getString(R.string.backup_stopped)
                render()
            }
        }
        // The last copy's status, written by the daily job and the Z backups.
        prefs.getString("last", null)?.let { text(it, 14f) }

        text(getString(R.string.backup_restore_file), 19f, true)
        button(R.string.backup_choose_file) {
            state.importing = false
            pick(Intent.ACTION_OPEN_DOCUMENT, RESTORE)
        }
        if (recent != null) button(R.string.backup_recent) {
            state.importing = false
            inspect(name(recent)) { contentResolver.openInputStream(recent) }
        }
        if (tree != null) button(R.string.backup_files) {
            state.importing = false
            listFolder(tree)
        }
        val recovery = BackupStorage.lastCopy(this)
        if (recovery.isFile) button(R.string.backup_recover) {
            state.importing = false
            inspect(recovery.name) { recovery.inputStream() }
        }

        text(getString(R.string.backup_before_import_title), 19f, true)
        text(getString(R.string.backup_before_import_help))
        button(R.string.backup_before_import_restore) {
            state.importing = false
            choose(R.string.backup_before_import_title, ImportBackupStorage.files(this), R.string.backup_before_import_empty,
                { row, file -> row.bind(DateFormat.getDateTimeInstance().format(Date(file.lastModified())), file.name, Formatter.formatShortFileSize(this, file.length())) }
            ) { file -> inspect(file.name) { file.inputStream() } }
        }

        text(getString(R.string.backup_z_title), 19f, true)
        text(getString(R.string.backup_z_intro))
        text(getString(R.string.backup_z_days) + ": " + ZBackupStorage.retentionDays(this))
        button(R.string.backup_z_restore) {
            state.importing = false
            // files() keeps only names that carry their creation time, so createdAt is never null.
            choose(R.string.backup_z_title, ZBackupStorage.files(this), R.string.backup_z_empty,
                { row, file -> row.bind(DateFormat.getDateTimeInstance().format(Date(requireNotNull(ZBackupStorage.createdAt(file)))), value = Formatter.formatShortFileSize(this, file.length())) }
            ) { file -> inspect(file.name) { file.inputStream() } }
        }
        button(R.string.backup_z_retention) { retention() }

        text(getString(R.string.backup_catalog), 19f, true)
        text(getString(R.string.backup_catalog_intro))
        button(R.string.backup_choose_sqlite) {
            state.importing = true
            pick(Intent.ACTION_OPEN_DOCUMENT, IMPORT)
        }
        if (tree != null) button(R.string.backup_import_local) {
            state.importing = true
            listFolder(tree)
        }
        // Closing stays possible while a task runs; the task finishes on its own.
        button(R.string.ui_close) { finish() }.isEnabled = true

        // Results that need an answer are shown once, after the task that produced them ends.
        if (!state.busy) {
            state.directoryChoices?.let { choices ->
                state.directoryChoices = null
                choose(R.string.backup_select_backup, choices, R.string.backup_no_files,
                    { row, choice -> row.bind(choice.first) }
                ) { (name, uri) -> inspect(name) { contentResolver.openInputStream(uri) } }
            }
            if (state.confirmation.isNotEmpty()) {
                val message = state.confirmation
                state.confirmation = ""
                confirm(message)
            }
        }
    }

    private fun name(uri: Uri) = uri.lastPathSegment.orEmpty().substringAfterLast('/')

    private fun pick(action: String, request: Int, extras: Intent.() -> Unit = {}) {
        try {
            startActivityForResult(BackupLocal.picker(action).apply(extras), request)
        } catch (error: ActivityNotFoundException) {
            state.status = getString(R.string.backup_picker_missing)
            render()
        }
    }

    @Deprecated("Uses the platform Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null || !::body.isInitialized) return
        // Only the device's own storage is accepted, the same rule BackupLocal.verify applies.
        if (!BackupLocal.allowed(uri)) {
            state.status = getString(R.string.backup_only_local)
            return render()
        }
        when (requestCode) {
            SAVE -> state.run {
                exclusive { BackupStorage.exportTo(pos, uri) }
                getString(R.string.backup_verified)
            }
            // selectDirectory does not take the grant, and the daily job writes to the folder
            // later, from another process, so the read and write grant is kept here.
            FOLDER -> state.run {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                BackupStorage.selectDirectory(pos, uri)
                getString(R.string.backup_enabled)
            }
            RESTORE -> {
                BackupStorage.remember(pos, uri)
                inspect(name(uri)) { contentResolver.openInputStream(uri) }
            }
            IMPORT -> inspect(name(uri)) { contentResolver.openInputStream(uri) }
        }
    }

    private fun listFolder(tree: Uri) {
        state.run {
            val choices = BackupStorage.listLocal(pos, tree)
            if (choices.isEmpty()) return@run getString(R.string.backup_no_files)
            state.main.post { state.directoryChoices = choices }
            ""
        }
    }

    private fun <T> choose(
        title: Int,
        items: List<T>,
        empty: Int,
        display: (RecordRow, T) -> Unit,
        picked: (T) -> Unit
    ) {
        if (items.isEmpty()) {
            state.status = getString(empty)
            return render()
        }
        lateinit var dialog: AlertDialog
        val list = ListView(this).apply {
            recordList()
            adapter = recordAdapter(this@BackupActivity, items, display)
            setOnItemClickListener { _, _, index, _ ->
                dialog.dismiss()
                picked(items[index])
            }
        }
        dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(title)))
            .setView(list)
            .setNegativeButton(R.string.ui_cancel, null)
            .show()
        styleEditor(this, dialog)
    }

    /**
     * Reads the chosen source into a temporary database and checks it: a backup must pass
     * BackupData.inspect, a MAUI catalog LegacyCatalog.parse. The file waits in state.file for
     * the answer to the confirmation.
     */
    private fun inspect(source: String, open: () -> InputStream?) {
        val importing = state.importing
        state.run {
            val input = open() ?: throw IllegalArgumentException(getString(R.string.backup_invalid))
            val file = BackupData.read(pos, input)
            val message = try {
                if (importing) {
                    val catalog = LegacyCatalog.parse(file)
                    getString(R.string.backup_import_preview) + "\n\n" +
                        getString(R.string.catalog_products) + ": " + catalog.articles.size + "\n" +
                        getString(R.string.catalog_categories) + ": " + catalog.categories.size
                } else {
                    // A file that is no MicroPOS backup, such as a MAUI catalog, fails here.
                    val preview = try {
                        BackupData.inspect(pos.store, file)
                    } catch (error: Exception) {
                        throw IllegalArgumentException(getString(R.string.backup_invalid) + " " + error.localizedMessage.orEmpty(), error)
                    }
                    getString(R.string.backup_restore_preview) + "\n\n" +
                        getString(R.string.catalog_products) + ": " + preview.products + "\n" +
                        getString(R.string.ui_receipts) + ": " + preview.receipts
                }
            } catch (error: Throwable) {
                SQLiteDatabase.deleteDatabase(file)
                throw error
            }
            state.main.post {
                // A screen closed meanwhile never asks, so its file is removed here.
                if (isDestroyed) SQLiteDatabase.deleteDatabase(file)
                else {
                    state.file = file
                    state.confirmation = message + "\n" + getString(R.string.backup_source) + ": " + source
                }
            }
            ""
        }
    }

    private fun confirm(message: String) {
        val importing = state.importing
        val dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(if (importing) R.string.backup_import_title else R.string.backup_restore_title)))
            .setMessage(message)
            .setNegativeButton(R.string.ui_cancel, null)
            .setPositiveButton(if (importing) R.string.backup_import else R.string.backup_restore) { _, _ ->
                if (allowed()) replace() else finish()
            }
            // Cancel, back or an outside tap drops the pending file; after the positive button
            // the running task owns it.
            .setOnDismissListener {
                if (!state.replacing) {
                    state.file?.let { SQLiteDatabase.deleteDatabase(it) }
                    state.file = null
                }
            }
            .show()
        styleEditor(this, dialog)
    }

    /**
     * A restore first saves the recovery copy, then replaces all data and signs the operator out.
     * An import adds the MAUI catalog to the local one.
     */
    private fun replace() {
        val file = state.file ?: return
        val importing = state.importing
        state.replacing = true
        state.run {
            try {
                if (importing) {
                    val result = exclusive { LegacyCatalog.apply(pos.store, LegacyCatalog.parse(file)) }
                    pos.notifyCatalogChanged()
                    getString(R.string.backup_import_result, result.added, result.conflicts, result.excluded)
                } else {
                    exclusive {
                        BackupStorage.saveRecovery(pos)
                        BackupData.restore(pos.store, file)
                        pos.logout()
                    }
                    state.main.post { state.logoutRequired = true }
                    getString(R.string.backup_restored)
                }
            } finally {
                SQLiteDatabase.deleteDatabase(file)
                // Posted before run's own result, so the listener already sees the file gone.
                state.main.post {
                    state.file = null
                    state.replacing = false
                }
            }
        }
    }

    /**
     * Holds the database gate for the whole work, so no receipt or Z report starts meanwhile, and
     * refuses while a fiscal job is running.
     */
    private fun <T> exclusive(work: () -> T): T = pos.databaseGate.withLock {
        check(pos.active == null) { getString(R.string.backup_wait_fiscal) }
        work()
    }

    private fun retention() {
        val form = CatalogForm(this)
        val days = form.input(getString(R.string.backup_z_days), ZBackupStorage.retentionDays(this).toString())
            .apply { inputType = InputType.TYPE_CLASS_NUMBER }
        form.show(getString(R.string.backup_z_retention_title), getString(R.string.ui_save)) {
            val value = days.text.toString().trim().toIntOrNull()
            require(value != null && value in 1..3650) { getString(R.string.backup_z_days_invalid) }
            ZBackupStorage.setRetentionDays(this, value)
            state.status = getString(R.string.backup_z_retention_saved)
            render()
        }
    }

    private companion object {
        const val SAVE = 1
        const val FOLDER = 2
        const val RESTORE = 3
        const val IMPORT = 4
    }
}
