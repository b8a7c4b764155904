/*
 * Holds the current FiscalNetAccess and tracks whether it must be read again. observe registers a
 * content observer on the installed driver's access URI and registers it again when the driver
 * package or its update time changes. Each observer change marks the state dirty and runs the
 * change callbacks. read looks the access up on a single worker thread and delivers the result on
 * the main thread. accept stores a result, clears the dirty flag and runs the notice callbacks.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

internal class FiscalNetSession {
    var access: FiscalNetAccess = FiscalNetAccess.unavailable
        private set
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var refreshAtStartup = true
    private var dirty = true
    private var observing = false
    private var driverPackage: String? = null
    private var driverUpdate = 0L

    /**
     * This stays true while no observer is registered, because changes could then go unnoticed.
     */
    val needsRead: Boolean
        get() = dirty || !observing

    fun invalidate() {
        dirty = true
        // The callbacks are copied first so that one of them can add or remove callbacks during
        // the loop.
        changes.toList().forEach { it() }
    }

    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            invalidate()
        }
    }
    val notices = mutableSetOf<() -> Unit>()
    val changes = mutableSetOf<() -> Unit>()

    fun observe(context: Context) {
        val driver = FiscalNet.installedDriver(context)
        val packageName = driver?.packageName
        val update = driver?.lastUpdateTime ?: 0L
        val changed = driverPackage != packageName || driverUpdate != update
        if (observing && !changed) return
        // When the driver changes, access that was allowed drops to unavailable, which also runs
        // the notice callbacks.
        if (changed && access.allowed) accept(FiscalNetAccess.unavailable)
        val resolver = context.applicationContext.contentResolver
        if (observing) resolver.unregisterContentObserver(observer)
        dirty = true
        driverPackage = packageName
        driverUpdate = update
        // This is false when no driver is installed or registration throws, so needsRead stays
        // true.
        observing = packageName != null && runCatching {
            resolver.registerContentObserver(FiscalNetAccess.uri(packageName), false, observer)
        }.isSuccess
    }

    fun accept(result: FiscalNetAccess) {
        dirty = false
        access = result
        notices.toList().forEach { it() }
    }

    fun read(context: Context, forceRefresh: Boolean, deliver: (FiscalNetAccess) -> Unit) {
        // The first read always refreshes, whatever forceRefresh is.
        val refresh = refreshAtStartup || forceRefresh
        refreshAtStartup = false
        val application = context.applicationContext
        worker.execute {
            (application as PosApp).awaitStartupCatalog()
            val result = FiscalNetAccess.read(application, refresh)
            main.post { deliver(result) }
        }
    }
}
