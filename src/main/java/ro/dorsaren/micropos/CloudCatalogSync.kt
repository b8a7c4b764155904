/*
 * Keeps a point-of-sale terminal's catalog in step with a cloud catalog, and can upload the local
 * catalog once as an initial import. One scheduled worker thread runs synchronize every 30
 * seconds. retry, idle and importInitial queue extra runs on that same thread, so sync steps never
 * overlap. Each run reads the cloud manifest and checks tenant, catalog and company tax id. It
 * then sends a pending bootstrap, confirms an already applied revision, or downloads a new
 * revision in chunks, verifies it, fetches images and applies it under the database gate. Failures
 * set a failure count and a retryAt time in preferences, which later runs honour.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.json.JSONObject

object CloudCatalogSync {
    /**
     * Carries a server-requested wait in seconds; the catch in synchronize uses it as the backoff
     * instead of the exponential one.
     */
    private class Deferred(val seconds: Long) : Exception()

    /**
     * Every task runs on this single thread, so synchronize never runs concurrently with itself or
     * with importInitial.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * requested records that a retry was asked for; queued keeps at most one retry task on the
     * worker at a time.
     */
    private val requested = AtomicBoolean(false)
    private val queued = AtomicBoolean(false)
    /**
     * running, status and canImport are read from other threads, hence volatile; only the worker
     * writes them.
     */
    @Volatile var running = false; private set
    @Volatile var status = ""; private set
    @Volatile var canImport = false; private set
    /**
     * Set when a downloaded revision could not be applied yet, so idle knows a retry is worth
     * triggering.
     */
    @Volatile private var waitingForIdle = false
    private var started = false

    /**
     * Holds retryAt (epoch millis), failures and bootstrapPending; edits use commit so they are on
     * disk before the next step.
     */
    private fun prefs(pos: PosApp): SharedPreferences =
        pos.getSharedPreferences("cloud-catalog-sync", Context.MODE_PRIVATE)

    /**
     * Created on every call; holds bootstrap.json, image files named by hash and one chunk
     * directory per catalog hash.
     */
    private fun root(pos: PosApp): File = File(pos.filesDir, "cloud-catalog").also(File::mkdirs)

    @Synchronized
    fun start(pos: PosApp) {
        // started is guarded by @Synchronized, so repeated calls schedule only one periodic task.
        if (started) return
        started = true
        // The first run comes 3 to 11 seconds after start. The 30-second delay counts from the end
        // of each run, so long downloads never pile up.
        worker.scheduleWithFixedDelay({ synchronize(pos) }, Random.nextLong(3, 12), 30, TimeUnit.SECONDS)
    }

    fun retry(pos: PosApp) {
        requested.set(true)
        // If a retry task is already queued, setting requested is enough, because its do-while
        // loop sees the flag and runs again.
        if (!queued.compareAndSet(false, true)) return
        worker.execute {
            try {
                do {
                    // Cleared before the run, so a retry requested during synchronize causes one
                    // more pass.
                    requested.set(false)
                    // Zeroing retryAt lets synchronize pass its backoff check, so an explicit
                    // retry overrides the wait; the failure count is kept.
                    prefs(pos).edit().putLong("retryAt", 0).commit()
                    synchronize(pos)
                } while (requested.get())
            } finally {
                queued.set(false)
                // Covers a retry that arrived after the loop's last check but saw queued still
                // true and returned.
                if (requested.get()) retry(pos)
            }
        }
    }

    fun idle(pos: PosApp) {
        // Retries only when a downloaded revision is waiting, no sale is active and the cart is
        // empty.
        if (waitingForIdle && pos.active == null && pos.store.cart().isEmpty()) retry(pos)
    }

    fun importInitial(pos: PosApp) {
        // Only a manager may import; otherwise this throws on the caller's thread before anything
        // is queued.
        require(pos.operator()?.manager == true)
        worker.execute {
            try {
                val request = CloudEquipment.authorizedRequest(pos)
                    ?: error("Înrolarea nu este confirmată.")
                val manifest = json(request("GET", "catalog/manifest", null))
                // Continues if the cloud still accepts a bootstrap, or if this terminal already
                // imported and is resuming.
                check(manifest.getBoolean("canBootstrap") ||
                    manifest.getBoolean("importedByThisTerminal")) { "Catalogul Cloud nu mai este gol." }
                val bootstrapFile = File(root(pos), "bootstrap.json")
                // An existing bootstrap.json from an earlier attempt is reused as is, not exported
                // again.
                if (!bootstrapFile.exists()) {
                    // The gate and the transaction keep the store still while the export and image
                    // reads run; the transaction is marked successful only after the file is
                    // saved.
                    pos.databaseGate.lock()
                    try {
                        val database = pos.store.writableDatabase
                        database.beginTransaction()
                        try {
                            val document = CloudCatalogData.export(pos)
                            val articles = document.getJSONArray("articles")
                            repeat(articles.length()) { index ->
                                val article = articles.getJSONObject(index)
                                val hash = article.getString("imageHash")
                                if (hash.isNotEmpty()) {
                                    val file = File(root(pos), "$hash.image")
                                    val data = CatalogStore(pos.store).image(article.getLong("id"))
                                        ?: error("Imagine indisponibilă.")
                                    save(file, data)
                                }
                            }
                            val bytes = JSONObject().put("document", document).toString()
                                .toByteArray(Charsets.UTF_8)
                            // 16 MiB is 16,777,216 bytes, the same cap the download path enforces.
                            require(bytes.size <= 16 * 1024 * 1024) { "Catalogul depășește 16 MiB." }
                            save(bootstrapFile, bytes)
                            database.setTransactionSuccessful()
                        } finally {
                            database.endTransaction()
                        }
                    } finally {
                        pos.databaseGate.unlock()
                    }
                }
                // The pending flag makes the next synchronize upload the bootstrap, and retryAt 0
                // lets it run at once.
                check(prefs(pos).edit().putBoolean("bootstrapPending", true)
                    .putLong("retryAt", 0).commit())
                synchronize(pos)
            } catch (e: Exception) {
                // Errors here only set status; no backoff or failure count is recorded.
                status = e.message ?: "Importul inițial nu a putut fi pregătit."
            }
        }
    }

    /**
     * Status 429 or any 5xx becomes Deferred with at least 10 seconds, so retryAfterSeconds 3
     * gives 10. Other codes throw with a message that synchronize shows as status.
     */
    private fun json(response: CloudEquipment.Response): JSONObject = when (response.code) {
        429, in 500..Int.MAX_VALUE -> throw Deferred(response.retryAfterSeconds.coerceAtLeast(10))
        200 -> JSONObject(response.body)
        401 -> error("Accesul Cloud trebuie refăcut. Catalogul local este păstrat.")
        409 -> error("Catalogul Cloud a fost modificat; importul nu a fost acceptat.")
        else -> error("Transferul catalogului a fost refuzat (${response.code}).")
    }

    /**
     * Used for PUT calls whose response body is ignored; it accepts only 200 and 204.
     */
    private fun accepted(response: CloudEquipment.Response) {
        when (response.code) {
            429, in 500..Int.MAX_VALUE -> throw Deferred(response.retryAfterSeconds.coerceAtLeast(10))
            in setOf(200, 204) -> Unit
            else -> error("Transferul catalogului a fost refuzat (${response.code}).")
        }
    }

    // Writes to a temporary file first, then renames it over the target.
    private fun save(target: File, data: ByteArray) {
        val temporary = File(target.path + ".tmp")
        FileOutputStream(temporary).use {
            it.write(data)
            // Syncing before the rename means the target never holds partly written data; a failed
            // rename throws.
            it.fd.sync()
        }
        check(temporary.renameTo(target))
    }

    // After any successful sync the next failure starts again from the shortest backoff.
    private fun clearBackoff(pos: PosApp) = prefs(pos).edit().putInt("failures", 0).putLong("retryAt", 0).commit()

    private fun synchronize(pos: PosApp) {
        // Within the backoff window the run is skipped entirely and running stays false.
        if (System.currentTimeMillis() < prefs(pos).getLong("retryAt", 0L)) return
        running = true
        try {
            // Without enrolment the run ends silently, with no status change and no backoff.
            val request = CloudEquipment.authorizedRequest(pos) ?: return
            CatalogAuthority.confirm(pos)
            val manifest = json(request("GET", "catalog/manifest", null))
            val local = CloudCatalogData.version(pos.store)
            val tenant = manifest.getString("tenantId")
            val catalog = manifest.getString("catalogId")
            // An empty local tenant or catalog means nothing is bound yet; bind below adopts the
            // cloud ids.
            check(local.tenant.isEmpty() || local.tenant == tenant) {
                "Terminalul are catalogul altei firme. Asocierea necesită verificare."
            }
            check(local.catalog.isEmpty() || local.catalog == catalog) {
                "Identitatea catalogului s-a schimbat. Datele locale sunt păstrate."
            }
            // Only digits are compared, so "RO 123" matches "123"; the check is skipped when the
            // local tax id has no digits.
            val localTaxId = pos.operators.company().cui.filter(Char::isDigit)
            if (localTaxId.isNotEmpty()) {
                val cloudTaxId = manifest.getString("companyTaxId").filter(Char::isDigit)
                check(localTaxId == cloudTaxId) {
                    "Firma locală diferă de firma din Cloud. Datele locale sunt păstrate."
                }
            }
            CloudCatalogData.bind(pos.store, tenant, catalog)
            // Import is offered only while the cloud accepts a bootstrap and no revision has been
            // applied locally.
            canImport = manifest.getBoolean("canBootstrap") && local.revision == 0L
            if (prefs(pos).getBoolean("bootstrapPending", false)) {
                // The cloud no longer takes a bootstrap, so the flag and file are dropped and
                // later runs fall through to downloads.
                if (!manifest.getBoolean("canBootstrap") &&
                    !manifest.getBoolean("importedByThisTerminal")) {
                    check(prefs(pos).edit().putBoolean("bootstrapPending", false).commit())
                    File(root(pos), "bootstrap.json").delete()
                    error("Importul inițial nu mai este disponibil. Aștept publicarea catalogului Cloud.")
                }
                val file = File(root(pos), "bootstrap.json")
                val bootstrap = JSONObject(file.readText(Charsets.UTF_8))
                val articles = bootstrap.getJSONObject("document").getJSONArray("articles")
                // Images go up before the document. If one fails, bootstrapPending stays true and
                // the next run resends every image.
                repeat(articles.length()) { index ->
                    val hash = articles.getJSONObject(index).getString("imageHash")
                    if (hash.isEmpty()) return@repeat
                    val image = File(root(pos), "$hash.image").readBytes()
                    accepted(request("PUT", "catalog/bootstrap/images/$hash", JSONObject()
                        .put("data", Base64.encodeToString(image, Base64.NO_WRAP))))
                }
                // A 409 here means the cloud changed in the meantime and surfaces as the conflict
                // message.
                json(request("POST", "catalog/bootstrap", bootstrap))
                check(prefs(pos).edit().putBoolean("bootstrapPending", false).commit())
                canImport = false
                status = "Import inițial salvat. Verifică și publică nomenclatoarele în Cloud."
                file.delete()
                clearBackoff(pos)
                return
            }
            val revision = manifest.getLong("revision")
            // Revision 0 means the cloud has no published catalog yet.
            if (revision == 0L) {
                status = if (canImport) {
                    "Cloud fără catalog publicat. Poți importa explicit datele locale."
                } else {
                    "Se așteaptă publicarea catalogului în Cloud. Datele locale sunt păstrate."
                }
                clearBackoff(pos)
                return
            }
            val hash = manifest.getString("hash")
            require(hash.matches(Regex("[a-f0-9]{64}")))
            // When local is equal or ahead, it must match exactly. The applied report is then sent
            // again, which also finishes a report that failed earlier.
            if (local.revision >= revision) {
                check(local.revision == revision && local.hash == hash) {
                    "Versiunea Cloud este mai veche sau diferită. Catalogul local este păstrat."
                }
                accepted(request("PUT", "catalog/applied", JSONObject()
                    .put("catalogId", catalog).put("revision", revision).put("hash", hash)))
                waitingForIdle = false
                status = "Nomenclatoare sincronizate · versiunea $revision"
                clearBackoff(pos)
                return
            }
            val bytes = manifest.getInt("bytes")
            val chunks = manifest.getInt("chunks")
            val chunkBytes = manifest.getInt("chunkBytes")
            // chunks must be the ceiling of bytes/chunkBytes: 600000 bytes gives
            // (600000+262143)/262144 = 3.
            require(bytes in 1..(16 * 1024 * 1024) && chunkBytes == 262144 &&
                chunks == (bytes + chunkBytes - 1) / chunkBytes)
            // Naming the directory by hash lets parts from an interrupted download of the same
            // content be reused.
            val directory = File(root(pos), hash).also(File::mkdirs)
            for (index in 0 until chunks) {
                val part = File(directory, "$index.part")
                // The last chunk is shorter: with 600000 bytes, index 2 expects 600000 - 524288 =
                // 75712.
                val expected = minOf(chunkBytes, bytes - index * chunkBytes)
                // A part that already has its expected size is skipped; a missing file has length
                // 0 and is fetched.
                if (part.length() == expected.toLong()) continue
                val chunk = json(request("GET", "catalog/versions/$revision/chunks/$index", null))
                require(chunk.getLong("revision") == revision && chunk.getInt("index") == index)
                val data = Base64.decode(chunk.getString("data"), Base64.DEFAULT)
                require(data.size == expected)
                save(part, data)
            }
            val bundle = ByteArrayOutputStream(bytes)
            repeat(chunks) { index ->
                File(directory, "$index.part").inputStream().use { it.copyTo(bundle) }
            }
            val bundleBytes = bundle.toByteArray()
            // On mismatch every part is deleted, so the next run downloads all chunks again.
            if (CloudCatalogData.hash(bundleBytes) != hash) {
                repeat(chunks) { index -> File(directory, "$index.part").delete() }
                error("Verificarea catalogului a eșuat. Transferul va fi reluat.")
            }
            val envelope = JSONObject(String(bundleBytes, Charsets.UTF_8))
            val articles = envelope.getJSONObject("document").getJSONArray("articles")
            val images = linkedMapOf<String, File>()
            repeat(articles.length()) { index ->
                val hash = articles.getJSONObject(index).getString("imageHash")
                // Each image hash is fetched once; the map keeps first-seen order.
                if (hash.isEmpty() || images.containsKey(hash)) return@repeat
                require(hash.matches(Regex("[a-f0-9]{64}")))
                val file = File(root(pos), "$hash.image")
                // A cached file is reused only if its content hashes to its name.
                if (!file.exists() || CloudCatalogData.hash(file.readBytes()) != hash) {
                    val encoded = json(request("GET", "catalog/images/$hash", null))
                        .getString("data")
                    val data = Base64.decode(encoded, Base64.DEFAULT)
                    // Images are capped at 2 MiB, 2,097,152 bytes.
                    require(data.size <= 2 * 1024 * 1024 &&
                        CloudCatalogData.hash(data) == hash)
                    save(file, data)
                }
                images[hash] = file
            }
            // Set before the apply attempt so that if it bails out below, idle can trigger another
            // try.
            waitingForIdle = true
            // tryLock keeps the worker from blocking behind a local operation; parts and images
            // stay on disk for the next run.
            if (!pos.databaseGate.tryLock()) {
                status = "Catalog descărcat. Aștept finalizarea operației locale."
                return
            }
            try {
                // A revision is never applied during an open sale or with items in the cart.
                if (pos.active != null || pos.store.cart().isNotEmpty()) {
                    status = "Catalog descărcat. Va fi aplicat după închiderea bonului curent."
                    return
                }
                val activeId = pos.operatorId
                // The PIN is read before apply so a change can be detected afterwards.
                val activePin = activeId?.let { id -> operatorPin(pos, id) }
                CloudCatalogData.apply(pos.store, envelope,
                    CloudCatalogData.Version(tenant, catalog, revision, hash), images)
                // The signed-in operator stays only if still on shift with an unchanged PIN.
                if (activeId != null && pos.operators.list().none { operator ->
                    operator.id == activeId && operator.onShift &&
                        operatorPin(pos, activeId) == activePin
                }) pos.logout()
            } finally {
                pos.databaseGate.unlock()
            }
            // Cleared only once the revision is in the store.
            waitingForIdle = false
            pos.notifyCatalogChanged()
            // If this report fails, the catch sets a backoff and the next run reaches the
            // equal-revision branch above to send it again.
            accepted(request("PUT", "catalog/applied", JSONObject()
                .put("catalogId", catalog).put("revision", revision).put("hash", hash)))
            status = "Nomenclatoare sincronizate · versiunea $revision"
            canImport = false
            // Removes the chunk directory and then every .image file in the root, so cached images
            // do not outlive an applied revision.
            directory.listFiles()?.forEach(File::delete)
            directory.delete()
            root(pos).listFiles()?.forEach { if (it.isFile && it.name.endsWith(".image")) it.delete() }
            clearBackoff(pos)
        } catch (e: Exception) {
            // failures is capped at 6, so the exponential wait runs 20, 40, 80, 160, 320, 640
            // seconds, plus 5 to 15 seconds of jitter.
            val failures = (prefs(pos).getInt("failures", 0) + 1).coerceAtMost(6)
            val backoff = when (e) {
                is Deferred -> e.seconds
                else -> (10L shl failures).coerceAtMost(900)
            }
            prefs(pos).edit()
                .putInt("failures", failures)
                .putLong("retryAt", System.currentTimeMillis() +
                    (backoff + Random.nextLong(5, 16)) * 1000)
                .commit()
            // Deferred errors get a fixed message; other errors show their own message when they
            // have one.
            status = if (e is Deferred) "Server ocupat. Catalogul va fi sincronizat automat."
            else e.message ?: "Catalogul local rămâne disponibil. Reîncerc automat."
        } finally {
            // Cleared on every exit, including the early returns.
            running = false
        }
    }

    /**
     * Returns null when the operator is missing or not catalogActive, so a removed operator fails
     * the PIN comparison.
     */
    private fun operatorPin(pos: PosApp, id: Long): String? =
        pos.store.readableDatabase.rawQuery(
            "SELECT pin FROM operators WHERE id=? AND catalogActive=1",
            arrayOf(id.toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
}
