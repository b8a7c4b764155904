// Stand-in for FiscalNet, the driver app that runs the fiscal printer on the same device: it installs
// itself in Robolectric's package manager (same signature as MicroPOS, launch intent, two activities,
// the `<pkg>.micropos` provider) and serves FiscalNet's plain-HTTP API on 127.0.0.1:<prefs
// fiscalnet.port>. Receipts, reports and documents are computed from the commands the app sends and
// kept in a journal that tests read. Its licence check (FiscalNetProvider) always refuses.
package ro.dorsaren.fiscalnet.standin

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ro.dorsaren.fiscalnet.nativeapp.CardCheckoutActivity
import ro.dorsaren.fiscalnet.nativeapp.FiscalReportActivity

object FiscalNetStandIn {
    const val PACKAGE = "com.dorsaren.fiscalnet"
    const val CASH_WINDOWS = "ro.dorsaren.fiscalnet.CASH_WINDOWS"
    private const val DAY = 24 * 60 * 60 * 1000L
    /** Used for both packages when MicroPOS itself carries no signature yet. */
    val signature = Signature("3082010a0282010100f15c7a6e0d4b2c19a8e3")

    /** One S^ line as booked: [discount] comes from the DP^/DV^ line right after it. */
    data class Item(
        val name: String, val price: Long, val milli: Int, val unit: String, val vat: Int,
        val department: Int, val gross: Long, val discount: Long = 0, val texts: List<String> = emptyList(),
    ) { val net get() = gross - discount }

    /** A fiscal receipt; [discount] is the DP^/DV^ after ST^, [change] what cash paid beyond [total]. */
    data class Receipt(
        val number: Int, val jobId: String, val route: String, val fiscalCode: String, val items: List<Item>,
        val discount: Long, val payments: List<Pair<Int, Long>>, val total: Long, val change: Long, val at: Long,
    )

    /** An X or Z report: the totals since the previous Z. */
    data class Report(
        val kind: String, val number: Int, val deviceId: Int, val receipts: Int, val total: Long,
        val byVat: Map<Int, Long>, val discounts: Long, val byTender: Map<Int, Long>,
        val cashIn: Long, val cashOut: Long, val at: Long,
    ) {
        val text: String get() = buildString {
            appendLine("RAPORT $kind nr. $number")
            appendLine("Data: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(at))}")
            appendLine("Bonuri fiscale: $receipts")
            byVat.toSortedMap().forEach { (vat, value) -> appendLine("Cota $vat: ${lei(value)}") }
            if (discounts > 0) appendLine("Reduceri: -${lei(discounts)}")
            byTender.toSortedMap().forEach { (tender, value) -> appendLine("Plata $tender: ${lei(value)}") }
            appendLine("Intrari numerar: ${lei(cashIn)}")
            appendLine("Iesiri numerar: ${lei(cashOut)}")
            append("TOTAL: ${lei(total)}")
        }
    }

    /** A document offered on `documents`; [bytes] is null for a ZNotice. */
    class Document(
        val id: String, val sequence: Long, val kind: String, val deviceId: Int, val serial: String,
        val reportNumber: Int, val fileName: String, val bytes: ByteArray?, val extra: JSONObject = JSONObject(),
    )

    data class Device(val id: Int, val name: String, val driver: String, val serial: String, val connected: Boolean = true)
    data class Request(val method: String, val path: String, val body: String)

    private class Day {
        var receipts = 0; var total = 0L; var discounts = 0L; var cashIn = 0L; var cashOut = 0L; var change = 0L
        val byVat = sortedMapOf<Int, Long>(); val byTender = sortedMapOf<Int, Long>()
        val drawer get() = (byTender[1] ?: 0L) - change + cashIn - cashOut
    }

    private class Reply(
        val ok: Boolean, val number: String = "", val info: String = "", val error: String = "",
        val code: String = "", val notStarted: Boolean = false,
    ) {
        fun json(): JSONObject = JSONObject().put("ReceiptStatus", ok).put("ReceiptNumber", number)
            .put("ReceiptInfo", info).put("ErrorCode", code).put("ReceiptNotStarted", notStarted)
            .put("ErrorInfo", error).put("Info", if (ok) info else "").put("Message", if (ok) "OK" else error)
    }

    private fun refuse(error: String, code: String = "", notStarted: Boolean = true) =
        Reply(false, error = error, code = code, notStarted = notStarted)

    private val lock = Any()
    private var server: HttpServer? = null
    private var app: Application? = null
    private var day = Day()
    private var openReceipt: String? = null
    private var lastNumber = 0
    private var lastX = 0
    private var lastZNumber = 0
    private val done = mutableMapOf<String, JSONObject>()
    private val authorized = mutableMapOf<String, Long>()
    private val commandStates = linkedMapOf<String, JSONObject>()
    private val jobs = mutableMapOf<String, Boolean>()
    private val opened = mutableSetOf<Intent>()
    private val receiptList = mutableListOf<Receipt>()
    private val reportList = mutableListOf<Report>()
    private val documentList = mutableListOf<Document>()
    private val eventList = mutableListOf<String>()
    private val requestList = mutableListOf<Request>()

    // Knobs. install() and reset() put them back to these values.
    /** X-FiscalNet-Token the API requires; null accepts any (the app sends prefs fiscalnet.token). */
    @Volatile var token: String? = null
    /** Every API call answers 503 (health included), as while FiscalNet starts or after `close`. */
    @Volatile var offline = false
    /** A printer error hit after the receipt was opened: the sale answers it as started, VB cancels it. */
    @Volatile var fail: String? = null
    /** Sales answer ErrorCode DEVICE_LICENSE_INVALID. */
    @Volatile var licenseInvalid = false
    /** Kilograms the scale reads (`WEIGHT=<kg>`); null = the scale does not answer. */
    @Volatile var scaleWeight: String? = "1,250"
    @Volatile var clock: () -> Long = System::currentTimeMillis
    /** Time of the last Z; a sale more than 24 h later is refused with -111024. */
    @Volatile var lastZ = 0L
    @Volatile var cardAutomatic = false
    @Volatile var cardRequiresForeground = false
    @Volatile var cardDecline = false
    /** Result FiscalReportActivity gives: Activity.RESULT_OK, or 1 = window cannot be shown. */
    @Volatile var reportWindowResult = Activity.RESULT_OK
    /** Each Z yields a ZNotice (the app then asks RF on devices/<id>/receipt) instead of a ZReport. */
    @Volatile var zNotices = false
    /** Provider `v1/commands-access` / `v1/documents-access` tokens; null = provider lacks that row. */
    @Volatile var commandsToken: String? = null
    @Volatile var documentsToken: String? = null
    @Volatile var taxId = "RO12345678"
    @Volatile var origin: String = UUID.randomUUID().toString()
    @Volatile var supportApiUrl = "https://helpdesk.example/api/interactions/technical-tickets"
    @Volatile var supportApiKey = "standin-support-key-0123456789abcdef"
    @Volatile var supportEmail = "suport@helpdesk.example"
    @Volatile var supportPhone = "+40 21 000 0000"
    /** Non-empty = the `error` column of v1/support-settings. */
    @Volatile var supportError = ""
    /** Settings ReadSettings answers and WriteSettings replaces. */
    @Volatile var settings: JSONObject = JSONObject()
    val devices: MutableList<Device> = java.util.concurrent.CopyOnWriteArrayList()
    val kinds: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /** Licence status v1/access answers: only refusing ones are accepted. */
    @Volatile var accessStatus = "unverified"
        set(value) {
            require(value in setOf("unverified", "expired", "ineligible", "no_device")) { "The stand-in only refuses." }
            field = value
            installedAs?.let { runCatching { app?.contentResolver?.notifyChange(Uri.parse("content://$it.micropos/v1/access"), null) } }
        }
    /** Whether FiscalReportActivity declares the cash windows (meta-data [CASH_WINDOWS]). */
    var cashWindows = true
        set(value) { field = value; metaData() }
    /** The package installed, or null. */
    @Volatile var installedAs: String? = null
        private set
    /** Times v1/access was read, and how many of them asked refresh=1. */
    @Volatile var accessReads = 0
    @Volatile var accessRefreshes = 0

    val port: Int get() = server?.address?.port ?: 0
    val receipts: List<Receipt> get() = synchronized(lock) { receiptList.toList() }
    val reports: List<Report> get() = synchronized(lock) { reportList.toList() }
    val documents: List<Document> get() = synchronized(lock) { documentList.toList() }
    /** showhide, VB, I^/O^, SCALE, restart, close, window:<ACTION>[:section], card-window:<job>:<amount>, card-authorize:<job>:<bani>:<answer>. */
    val events: List<String> get() = synchronized(lock) { eventList.toList() }
    /** Every API call with its body, oldest first. */
    val requests: List<Request> get() = synchronized(lock) { requestList.toList() }
    /** Sales total (bani) since the last Z. */
    val dayTotal: Long get() = synchronized(lock) { day.total }
    /** Cash in the drawer since the last Z. */
    val drawer: Long get() = synchronized(lock) { day.drawer }
    fun command(id: String): JSONObject? = synchronized(lock) { commandStates[id]?.let { JSONObject(it.toString()) } }
    internal fun record(event: String) = synchronized(lock) { eventList += event; Unit }

    /** Puts the journal and every knob back to a fresh device whose last Z is now. */
    fun reset() = synchronized(lock) {
        day = Day(); openReceipt = null; lastNumber = 0; lastX = 0; lastZNumber = 0
        listOf(done, authorized, commandStates, jobs).forEach { it.clear() }
        listOf(receiptList, reportList, documentList, eventList, requestList).forEach { it.clear() }
        opened.clear()
        token = null; offline = false; fail = null; licenseInvalid = false; scaleWeight = "1,250"
        clock = System::currentTimeMillis; lastZ = clock(); cardAutomatic = false; cardRequiresForeground = false
        cardDecline = false; reportWindowResult = Activity.RESULT_OK; zNotices = false
        commandsToken = UUID.randomUUID().toString(); documentsToken = UUID.randomUUID().toString()
        taxId = "RO12345678"; origin = UUID.randomUUID().toString()
        supportApiUrl = "https://helpdesk.example/api/interactions/technical-tickets"
        supportApiKey = "standin-support-key-0123456789abcdef"; supportEmail = "suport@helpdesk.example"
        supportPhone = "+40 21 000 0000"; supportError = ""
        settings = JSONObject().put("HeaderLines", JSONArray().put("SC STAND-IN SRL")).put("ScaleId", 2)
        devices.clear(); devices += Device(1, "Casa de marcat", "Datecs DP-25", "DT000001")
        kinds.clear(); kinds += listOf("ReadZOriginal", "XReport", "ZReport", "ExportAnaf", "ReadSettings", "WriteSettings")
        accessReads = 0; accessRefreshes = 0; accessStatus = "unverified"; cashWindows = true
    }

    /**
     * Installs FiscalNet as [packageName] on [app]'s device (signed like MicroPOS, with a launch
     * intent, CardCheckoutActivity, FiscalReportActivity and the provider `<pkg>.micropos`), resets the
     * journal and knobs, and serves the API on 127.0.0.1 at the port in app prefs fiscalnet.port.
     */
    @Suppress("DEPRECATION") // PackageInfo.signatures is what checkSignatures compares without signingInfo
    fun install(app: Application, packageName: String = PACKAGE) {
        this.app = app
        installedAs = null
        reset()
        val manager = shadowOf(app.packageManager)
        val own = manager.getInternalMutablePackageInfo(app.packageName)
        if (own.signatures.isNullOrEmpty() && own.signingInfo == null) own.signatures = arrayOf(signature)
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName; name = "FiscalNet"; flags = ApplicationInfo.FLAG_INSTALLED
            enabled = true
        }
        fun activity(name: String) = ActivityInfo().apply {
            this.packageName = packageName; this.name = name; applicationInfo = appInfo; exported = true; enabled = true
        }
        val provider = ProviderInfo().apply {
            this.packageName = packageName; name = FiscalNetProvider::class.java.name; authority = "$packageName.micropos"
            applicationInfo = appInfo; exported = true; enabled = true
        }
        val now = clock()
        manager.installPackage(PackageInfo().apply {
            this.packageName = packageName; versionName = "3.0.0-standin"; longVersionCode = 300
            firstInstallTime = now; lastUpdateTime = now; applicationInfo = appInfo
            signatures = own.signatures?.clone(); signingInfo = own.signingInfo
        })
        manager.addOrUpdateActivity(activity(CardCheckoutActivity::class.java.name))
        manager.addOrUpdateActivity(activity(FiscalReportActivity::class.java.name))
        manager.addOrUpdateProvider(provider)
        installedAs = packageName
        metaData()
        val report = ComponentName(packageName, FiscalReportActivity::class.java.name)
        manager.addIntentFilterForActivity(report, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        manager.addIntentFilterForActivity(report, IntentFilter().apply {
            listOf("EXPORT_ANAF", "SHOW_REPORTS", "CASH_IN", "CASH_OUT").forEach { addAction("ro.dorsaren.fiscalnet.action.$it") }
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        Robolectric.buildContentProvider(FiscalNetProvider::class.java).create(provider)
        start(app.getSharedPreferences("fiscalnet", Context.MODE_PRIVATE).getInt("port", 65400))
    }

    /** Removes the package (the API keeps running until [stop]). */
    fun uninstall(app: Application) {
        installedAs?.let { shadowOf(app.packageManager).removePackage(it) }
        installedAs = null
    }

    fun stop() = synchronized(lock) { server?.stop(0); server = null }

    private fun metaData() {
        val name = installedAs ?: return
        val info = shadowOf(app!!.packageManager).getInternalMutablePackageInfo(name) ?: return
        info.activities?.firstOrNull { it.name == FiscalReportActivity::class.java.name }?.metaData =
            Bundle().apply { putBoolean(CASH_WINDOWS, cashWindows) }
    }

    private fun start(port: Int) = synchronized(lock) {
        if (server?.address?.port == port) return@synchronized
        server?.stop(0)
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "fiscalnet-standin").apply { isDaemon = true } }
            createContext("/api/") { exchange -> runCatching { handle(exchange) }.onFailure {
                runCatching { exchange.send(500, JSONObject().put("ErrorInfo", it.toString())) } }
                exchange.close()
            }
            start()
        }
    }

    /**
     * Opens a window the app asked for with [intent] (from [caller].startActivity[ForResult]): builds
     * the stand-in activity, runs the main looper so the app sees its messages, and hands a
     * FiscalReportActivity's result back to [caller]. Returns the activity.
     */
    fun open(caller: Activity?, intent: Intent): Activity {
        val activity: Activity = if (intent.component?.className == CardCheckoutActivity::class.java.name)
            Robolectric.buildActivity(CardCheckoutActivity::class.java, intent).setup().get()
        else Robolectric.buildActivity(FiscalReportActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        if (caller != null && activity is FiscalReportActivity) {
            val shadow = shadowOf(activity)
            shadowOf(caller).receiveResult(intent, shadow.resultCode, shadow.resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    /** [open]s the newest window [caller] started for a result if it belongs to FiscalNet and is not open yet. */
    fun openStarted(caller: Activity): Activity? {
        val intent = shadowOf(caller).peekNextStartedActivityForResult()?.intent ?: return null
        if (intent.component?.packageName != installedAs || !synchronized(lock) { opened.add(intent) }) return null
        return open(caller, intent)
    }

    // ---- HTTP API ----

    private fun HttpExchange.send(status: Int, body: Any?, type: String = "application/json; charset=utf-8") {
        val bytes = when (body) { null -> ByteArray(0); is ByteArray -> body; else -> body.toString().toByteArray() }
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/')
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = exchange.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val header = { name: String -> exchange.requestHeaders.getFirst(name).orEmpty() }
        synchronized(lock) {
            requestList += Request(method, exchange.requestURI.toString().removePrefix("/api/"), body)
            if (offline) return exchange.send(503, JSONObject().put("status", "offline"))
            token?.let { if (header("X-FiscalNet-Token") != it) return exchange.send(401, null) }
            val segments = path.split('/')
            when {
                path == "health" && method == "GET" ->
                    exchange.send(200, JSONObject().put("application", "FiscalNet").put("status", "ok"))
                path == "showhide" && method == "POST" -> { eventList += "showhide"; exchange.send(200, JSONObject().put("ok", true)) }
                (path == "receipt" || segments[0] == "simulator" && segments.size == 2) && method == "POST" ->
                    exchange.send(200, receipt(commands(body), path))
                path == "card-checkout/mode" && method == "GET" ->
                    exchange.send(200, JSONObject().put("automatic", cardAutomatic).put("requiresForeground", cardRequiresForeground))
                path == "card-checkout/authorize" && method == "POST" -> exchange.send(200, authorize(commands(body)))
                (path == "card-checkout/issue" || path == "card-checkout/automatic") && method == "POST" ->
                    exchange.send(200, receipt(commands(body), path))
                path == "devices" && method == "GET" -> exchange.send(200, JSONArray(devices.map {
                    JSONObject().put("DeviceId", it.id).put("IsConnected", it.connected).put("FriendlyName", it.name)
                        .put("DeviceName", it.driver).put("SerialNumber", it.serial)
                }))
                (path == "restart" || path == "close") && method == "POST" -> {
                    eventList += path
                    exchange.send(200, JSONObject().put("ok", true).put("ErrorCode", "")
                        .put("Info", if (path == "restart") "FiscalNet repornește." else "FiscalNet se închide."))
                    // Once closed, the API answers 503 until a test sets offline = false.
                    if (path == "close") offline = true
                }
                segments[0] == "micropos-commands" -> {
                    if (header("X-FiscalNet-MicroPOS-Token") != commandsToken || commandsToken == null) return exchange.send(401, null)
                    commandsApi(exchange, method, segments.getOrNull(1), body)
                }
                segments[0] == "documents" -> {
                    if (header("X-FiscalNet-Document-Token") != documentsToken || documentsToken == null) return exchange.send(401, null)
                    documentsApi(exchange, segments, query)
                }
                segments.size == 3 && segments[0] == "devices" && segments[2] == "receipt" && method == "POST" ->
                    exchange.send(200, JSONObject().put("jobId", reportFiles(segments[1].toInt(), commands(body))))
                segments.size == 2 && segments[0] == "jobs" && method == "GET" -> jobs[segments[1]]?.let {
                    exchange.send(200, JSONObject().put("status", "completed").put("success", it))
                } ?: exchange.send(404, null)
                else -> exchange.send(404, JSONObject().put("ErrorInfo", "Rută necunoscută: $method $path"))
            }
        }
    }

    private fun commands(body: String): List<String> = JSONArray(body).let { array -> (0 until array.length()).map { array.getString(it) } }

    private fun lei(bani: Long) = BigDecimal.valueOf(bani, 2).toPlainString().replace('.', ',')
    private fun jobOf(lines: List<String>) = lines.firstOrNull { it.startsWith("JOBID^", true) }?.substringAfter('^').orEmpty()

    /** A sale checked line by line; null `error` means it can be booked. */
    private class Sale(val fiscalCode: String, val items: List<Item>, val discount: Long, val payments: List<Pair<Int, Long>>,
                       val total: Long, val change: Long, val error: String?)

    private fun reduce(base: Long, line: String): Long {
        val value = line.substringAfter('^').toLong()
        return if (line.startsWith("DP^")) {
            require(value in 0..10_000) { "Procent invalid: $line" }
            BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(value, 4)).setScale(0, RoundingMode.HALF_UP).toLong()
        } else value.also { require(it in 0..base) { "Reducere mai mare decât valoarea: $line" } }
    }

    private fun sale(lines: List<String>): Sale {
        var fiscalCode = ""
        val items = mutableListOf<Item>()
        val payments = mutableListOf<Pair<Int, Long>>()
        var afterSubtotal = false
        var discount = 0L
        val error = runCatching {
            for (line in lines) {
                val f = line.split('^')
                when (f[0]) {
                    "JOBID", "ID" -> Unit
                    "CF" -> fiscalCode = f[1].also { require(it.matches(Regex("(RO)?[0-9]{1,30}"))) { "Cod fiscal invalid: $it" } }
                    "S" -> {
                        require(f.size == 7 && payments.isEmpty()) { "Linie de vânzare invalidă: $line" }
                        val price = f[2].toLong(); val milli = f[3].toInt(); val vat = f[5].toInt()
                        require(f[1].isNotBlank() && price in 1..999_999_999 && milli in 1..9_999_999 && vat in 1..8) { "Linie de vânzare invalidă: $line" }
                        items += Item(f[1], price, milli, f[4], vat, f[6].toInt(), (price * milli + 500) / 1000)
                        afterSubtotal = false
                    }
                    "DP", "DV" -> if (afterSubtotal) {
                        require(discount == 0L) { "A doua reducere pe subtotal: $line" }
                        discount = reduce(items.sumOf { it.net }, line)
                    } else {
                        val last = items.lastOrNull()
                        require(last != null && last.discount == 0L) { "Reducere fără articol: $line" }
                        items[items.lastIndex] = last.copy(discount = reduce(last.gross, line))
                    }
                    "TL" -> items.lastOrNull()?.let { items[items.lastIndex] = it.copy(texts = it.texts + f.drop(1).joinToString("^")) }
                    "ST" -> { require(items.isNotEmpty()) { "Subtotal fără articole" }; afterSubtotal = true }
                    "P" -> {
                        require(f.size == 3 && f[1].toInt() in 1..9 && f[2].toLong() > 0) { "Plată invalidă: $line" }
                        payments += f[1].toInt() to f[2].toLong()
                    }
                    else -> error("Comandă necunoscută într-un bon: $line")
                }
            }
        }.exceptionOrNull()?.let { it.message ?: it.toString() }
        val total = items.sumOf { it.net } - discount
        var remaining = total
        val payError = payments.firstNotNullOfOrNull { (tender, amount) ->
            when {
                remaining <= 0 -> "Plată în plus după achitarea bonului"
                tender != 1 && amount > remaining -> "Plata $tender depășește restul de plată ${lei(remaining)}"
                else -> { remaining -= minOf(remaining, amount); null }
            }
        }
        val change = payments.sumOf { it.second } - total
        return Sale(fiscalCode, items, discount, payments, total, change.coerceAtLeast(0), error ?: when {
            total <= 0 -> "Totalul bonului trebuie să fie pozitiv"
            payError != null -> payError
            remaining > 0 -> "Plata nu acoperă totalul: rest de plată ${lei(remaining)} lei"
            else -> null
        })
    }

    /** Why [sale] cannot be printed now, or null. */
    private fun blocked(sale: Sale): Reply? = when {
        sale.error != null -> refuse(sale.error)
        licenseInvalid -> refuse("Licența echipamentului nu este validă", "DEVICE_LICENSE_INVALID")
        openReceipt != null -> refuse("Există un bon deschis pe casa de marcat; anulați-l (VB)")
        clock() - lastZ > DAY -> refuse("Eroare -111024: au trecut 24 de ore de la ultimul raport Z. Emiteți raportul Z.")
        else -> null
    }

    private fun receipt(lines: List<String>, route: String): JSONObject {
        val job = jobOf(lines)
        done[job]?.let { return it }
        val sales = lines.any { it.startsWith("S^") }
        val operations = lines.filterNot { it.startsWith("JOBID^", true) || it.startsWith("ID^", true) }
        val reply = if (!sales) {
            if (operations.size != 1) refuse("Se așteaptă o singură operațiune: $operations") else operation(operations[0], device(lines))
        } else {
            val sale = sale(lines)
            val cards = sale.payments.filter { it.first == 2 }.sumOf { it.second }
            blocked(sale) ?: when {
                route == "card-checkout/issue" && authorized[job] != cards -> refuse("Plata cu cardul nu a fost autorizată")
                route == "card-checkout/automatic" && cardDecline -> refuse("Card refuzat de bancă")
                fail != null -> { openReceipt = job; refuse(fail!!, notStarted = false) }
                else -> book(job, route, sale)
            }
        }
        return reply.json().also { if (reply.ok && job.isNotEmpty()) done[job] = it }
    }

    private fun book(job: String, route: String, sale: Sale): Reply {
        val receipt = Receipt(++lastNumber, job, route, sale.fiscalCode, sale.items.toList(), sale.discount,
            sale.payments.toList(), sale.total, sale.change, clock())
        receiptList += receipt
        day.receipts++; day.total += sale.total; day.discounts += sale.discount; day.change += sale.change
        sale.items.forEach { day.byVat.merge(it.vat, it.net, Long::plus) }
        sale.payments.forEach { (tender, amount) -> day.byTender.merge(tender, amount, Long::plus) }
        return Reply(true, receipt.number.toString(), "Bon fiscal nr. ${receipt.number}, total ${lei(sale.total)} lei, rest ${lei(sale.change)} lei")
    }

    private fun authorize(lines: List<String>): JSONObject {
        val job = jobOf(lines)
        val sale = sale(lines)
        val cards = sale.payments.filter { it.first == 2 }.sumOf { it.second }
        val problem = blocked(sale)?.error ?: if (cards <= 0) "Bonul nu are plată cu cardul" else null
        val answer = when {
            problem != null -> "refused"
            cardDecline -> "declined"
            else -> "approved".also { authorized[job] = cards }
        }
        eventList += "card-authorize:$job:$cards:$answer"
        return JSONObject().put("approved", answer == "approved").put("declined", answer == "declined")
            .put("message", problem ?: if (answer == "declined") "Card refuzat de bancă" else "Plată aprobată")
    }

    private fun device(lines: List<String>): Device =
        lines.firstOrNull { it.startsWith("ID^", true) }?.substringAfter('^')?.toIntOrNull()
            ?.let { id -> devices.firstOrNull { it.id == id } } ?: devices.first()

    private fun operation(line: String, device: Device): Reply {
        val f = line.split('^')
        return when (f[0]) {
            "X", "Z" -> report(f[0], device).let { Reply(true, it.number.toString(), it.text) }
            "VB" -> { eventList += "VB"; Reply(true, info = if (openReceipt != null) "Bonul deschis a fost anulat." else "Nu există bon deschis.").also { openReceipt = null } }
            "I", "O" -> {
                val amount = f.getOrNull(1)?.toLongOrNull() ?: 0
                when {
                    amount <= 0 -> refuse("Sumă invalidă: $line")
                    f[0] == "O" && amount > day.drawer -> refuse("Numerar insuficient în sertar: ${lei(day.drawer)} lei")
                    else -> {
                        if (f[0] == "I") day.cashIn += amount else day.cashOut += amount
                        eventList += line
                        Reply(true, info = "${if (f[0] == "I") "Intrare" else "Ieșire"} numerar ${lei(amount)} lei; în sertar ${lei(day.drawer)} lei")
                    }
                }
            }
            "SCALE" -> {
                eventList += line
                val weight = scaleWeight
                if (f.size > 1 && (f[1].toIntOrNull() ?: 0) <= 0) refuse("Cântar invalid: $line")
                else if (weight == null) refuse("Cântarul nu răspunde")
                else Reply(true, info = "WEIGHT=$weight")
            }
            else -> refuse("Comandă necunoscută: $line")
        }
    }

    /** An X (totals so far) or a Z (totals, then a new fiscal day and its document). */
    private fun report(kind: String, device: Device): Report {
        val d = day
        val report = Report(kind, if (kind == "Z") ++lastZNumber else ++lastX, device.id, d.receipts, d.total,
            d.byVat.toMap(), d.discounts, d.byTender.toMap(), d.cashIn, d.cashOut, clock())
        reportList += report
        if (kind == "Z") {
            day = Day(); lastZ = report.at
            if (zNotices) document("ZNotice", device, report.number, "", null) else zDocument(report)
        }
        return report
    }

    private fun zDocument(z: Report) {
        val device = devices.firstOrNull { it.id == z.deviceId } ?: devices.first()
        if (documentList.none { it.kind == "ZReport" && it.deviceId == device.id && it.reportNumber == z.number })
            document("ZReport", device, z.number, "Z_${device.serial}_${z.number}.txt", z.text.toByteArray())
    }

    private fun document(kind: String, device: Device, number: Int, fileName: String, bytes: ByteArray?, extra: JSONObject = JSONObject()) {
        documentList += Document(UUID.randomUUID().toString(), (documentList.lastOrNull()?.sequence ?: 0) + 1, kind,
            device.id, device.serial, number, fileName, bytes, extra)
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun documentsApi(exchange: HttpExchange, segments: List<String>, query: Map<String, String>) {
        if (segments.size == 1) {
            val after = query["after"]?.toLongOrNull() ?: 0
            val take = (query["take"]?.toIntOrNull() ?: 20).coerceIn(1, 20)
            val items = documentList.filter { it.sequence > after }.take(take).map { doc ->
                JSONObject(doc.extra.toString()).put("id", doc.id).put("sequence", doc.sequence).put("kind", doc.kind)
                    .put("deviceId", doc.deviceId).put("serial", doc.serial).put("taxId", taxId)
                    .put("reportNumber", doc.reportNumber.toString()).apply {
                        doc.bytes?.let { put("size", it.size).put("sha256", sha256(it)).put("fileName", doc.fileName) }
                    }
            }
            return exchange.send(200, JSONObject().put("origin", origin).put("schemaVersion", 1).put("items", JSONArray(items)))
        }
        val doc = documentList.firstOrNull { it.id == segments[1] }
        if (segments.size == 3 && segments[2] == "file" && doc?.bytes != null) exchange.send(200, doc.bytes, "application/octet-stream")
        else exchange.send(404, null)
    }

    /** POST devices/<id>/receipt?async=true with `RF^first^last^path`: exports those Z reports as ZReport documents. */
    private fun reportFiles(deviceId: Int, lines: List<String>): String {
        val job = "job_" + UUID.randomUUID().toString().replace("-", "")
        val device = devices.firstOrNull { it.id == deviceId }
        val range = lines.firstOrNull { it.startsWith("RF^") }?.split('^')?.let { it[1].toInt()..it[2].toInt() }
        val found = range?.mapNotNull { n -> reportList.firstOrNull { it.kind == "Z" && it.number == n && it.deviceId == deviceId } }
        val success = device != null && found != null && found.size == range.count()
        if (success) found!!.forEach(::zDocument)
        eventList += "RF:$deviceId:$range:$success"
        jobs[job] = success
        return job
    }

    private fun commandsApi(exchange: HttpExchange, method: String, id: String?, body: String) {
        if (id == null && method == "GET") return exchange.send(200, JSONObject().put("origin", origin).put("kinds", JSONArray(kinds.toList())))
        if (id == null || runCatching { UUID.fromString(id).toString() != id }.getOrDefault(true)) return exchange.send(400, null)
        commandStates[id]?.let { return exchange.send(200, it) }
        if (method == "GET") return exchange.send(404, null)
        val command = JSONObject(body)
        if (command.getString("id") != id || command.getString("origin") != origin) return exchange.send(409, null)
        val state = JSONObject().put("origin", origin).put("state", "Completed").put("kind", command.getString("kind"))
            .put("result", execute(command))
        commandStates[id] = state
        exchange.send(200, state)
    }

    /** Runs one MicroPOS command against the journal; the answer is its `result`. */
    private fun execute(command: JSONObject): JSONObject {
        fun result(success: Boolean, message: String, code: String = "") =
            JSONObject().put("success", success).put("message", message).put("errorCode", code).put("unconfirmed", false)
        val kind = command.getString("kind")
        val device = devices.firstOrNull { it.id == command.getInt("deviceId") && it.serial == command.getString("serial") }
        return when {
            kind !in kinds -> result(false, "Operațiune necunoscută: $kind", "UNSUPPORTED_KIND")
            device == null -> result(false, "Echipamentul nu corespunde.", "DEVICE_MISMATCH")
            command.getString("taxId").filter(Char::isDigit) != taxId.filter(Char::isDigit) -> result(false, "CUI diferit.", "TAX_ID_MISMATCH")
            kind == "ReadZOriginal" -> {
                val first = JSONObject(command.getString("reportJson")).getInt("First")
                reportList.firstOrNull { it.kind == "Z" && it.number == first && it.deviceId == device.id }
                    ?.let { result(true, "Raportul Z $first a fost citit.").put("commandText", it.text) }
                    ?: result(false, "Raportul Z $first nu există.", "Z_NOT_FOUND")
            }
            kind == "XReport" || kind == "ZReport" -> report(kind.take(1), device).let {
                result(true, "Raport ${it.kind} nr. ${it.number} emis.").put("commandText", it.text)
            }
            kind == "ExportAnaf" -> {
                val from = command.getString("from"); val to = command.getString("to")
                val zs = reportList.filter { it.kind == "Z" && it.deviceId == device.id &&
                    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(it.at)) in from..to }
                val zip = ByteArrayOutputStream().also { out ->
                    ZipOutputStream(out).use { z ->
                        z.putNextEntry(ZipEntry("anaf_${from}_$to.txt"))
                        z.write(zs.joinToString("\n\n") { it.text }.ifEmpty { "Niciun raport Z." }.toByteArray())
                    }
                }.toByteArray()
                document("AnafExport", device, zs.lastOrNull()?.number ?: 0, "ANAF_${device.serial}_${from}_$to.zip", zip,
                    JSONObject().put("from", from).put("to", to).put("generationId", UUID.randomUUID().toString())
                        .put("generatedAt", Instant.ofEpochMilli(clock()).toString()))
                result(true, "Export ANAF ${from}..$to: ${zs.size} rapoarte Z.")
            }
            kind == "ReadSettings" -> result(true, "Setări citite.").put("settingsJson", settings.toString())
            kind == "WriteSettings" -> {
                settings = JSONObject(command.getString("settingsJson"))
                result(true, "Setări aplicate.").put("settingsJson", settings.toString())
            }
            else -> result(false, "Operațiune necunoscută: $kind", "UNSUPPORTED_KIND")
        }
    }
}
