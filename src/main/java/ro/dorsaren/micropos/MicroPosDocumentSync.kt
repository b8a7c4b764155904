package ro.dorsaren.micropos

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object MicroPosDocumentSync {
    @Volatile private var started = false
    /**
     * All sync passes run on this one thread, one after another, so queue and file work inside a
     * pass is never run twice at the same time.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Written by the worker thread and read elsewhere, hence volatile; the last write in a pass
     * wins.
     */
    @Volatile var status = "Documentele fiscale așteaptă conectarea la Cloud."
        private set

    @Synchronized fun start(app: PosApp) {
        if (started) return
        started = true
        // Initial delay is 12 to 41 seconds (nextInt(30) gives 0..29), then 45 to 59 seconds
        // between passes. runCatching keeps exceptions out of the executor, because a scheduled
        // task that throws is never run again.
        worker.scheduleWithFixedDelay({ runCatching { sync(app) }.onFailure { status = "Documentele fiscale așteaptă reconectarea." } }, Random().nextInt(30) + 12L, Random().nextInt(15) + 45L, TimeUnit.SECONDS)
    }

    fun retry(app: PosApp) {
        start(app)
        // start runs first so the schedule exists; this pass queues behind any running one, and
        // its failures leave status unchanged.
        worker.execute { runCatching { sync(app) } }
    }

    /**
     * Lowercase hex, always 64 characters; used for scope names, file names and checks on stored
     * text.
     */
    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
    /**
     * UUID.toString gives canonical lowercase, so the require rejects uppercase or otherwise
     * non-canonical input rather than normalising it.
     */
    private fun uuid(value: String) = UUID.fromString(value).toString().also { require(it == value) }
    /**
     * Origin and id are hashed, so text sent by the server never becomes a path component; the
     * scope directory is created on each call.
     */
    private fun file(app: PosApp, scope: String, origin: String, id: String) = File(app.filesDir, "CloudFiscalDocuments/$scope/${hash(origin + id)}.bin").also { it.parentFile!!.mkdirs() }

    private fun connection(app: PosApp, path: String): HttpURLConnection {
        val pkg = FiscalNet.installedPackage(app) ?: error("FiscalNet indisponibil")
        // The local package must be signed with the same key as this app, or the check throws.
        check(app.packageManager.checkSignatures(app.packageName, pkg) == android.content.pm.PackageManager.SIGNATURE_MATCH)
        val prefs = app.getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        val port = prefs.getInt("port", 65400)
        val token = prefs.getString("token", "").orEmpty()
        // Only documents paths need the availability check and the document token; jobs and
        // devices paths skip both.
        if (path.startsWith("documents")) {
            if (FiscalNet.availability(port, token, pkg, false) != FiscalNet.Availability.READY) throw java.io.IOException("FiscalNet nu rulează local.")
        }
        // If the provider returns no cursor, error is raised; if the cursor has no row, check
        // throws.
        val documentToken = if (path.startsWith("documents")) app.contentResolver.query(Uri.parse("content://$pkg.micropos/v1/documents-access"), null, null, null, null)?.use {
            check(it.moveToFirst())
            it.getString(it.getColumnIndexOrThrow("token"))
        } ?: error("FiscalNet necesită extensia de documente") else ""
        require(port in 1..65535)
        return (URL("http://127.0.0.1:$port/api/$path").openConnection() as HttpURLConnection).apply {
            // A redirect arrives as a 3xx code, which json then rejects, so only the local port
            // itself can answer.
            instanceFollowRedirects = false
            useCaches = false; connectTimeout = 2000; readTimeout = 120000
            setRequestProperty("X-FiscalNet-Token", token)
            if (documentToken.isNotEmpty()) setRequestProperty("X-FiscalNet-Document-Token", documentToken)
        }
    }

    /**
     * Throws on any non-2xx code, and always disconnects, even when reading or parsing fails.
     */
    private fun json(connection: HttpURLConnection): JSONObject {
        try {
            check(connection.responseCode in 200..299)
            // The size check runs before each write, so a body of exactly 262144 bytes passes and
            // one byte more fails.
            val body = connection.inputStream.use { input -> java.io.ByteArrayOutputStream().also { out -> val b = ByteArray(8192); while (true) { val r = input.read(b); if (r < 0) break; check(out.size() + r <= 262144); out.write(b, 0, r) } } }
            return JSONObject(body.toString("UTF-8"))
        } finally { connection.disconnect() }
    }

    private fun sync(app: PosApp) {
        // Without a hub session the pass ends quietly and status stays as it was.
        val cloud = CloudEquipment.hubSession(app) ?: return
        // Scope changes whenever the hub origin or token changes, which gives separate preference
        // keys, queue partitions and directories.
        val scope = hash(cloud.origin + "\n" + cloud.token)
        val preferences = app.getSharedPreferences("cloud-fiscal-documents", Context.MODE_PRIVATE)
        val signedRequest = CloudEquipment.authorizedRequest(app) ?: return
        // A failed request becomes null, and null is handled like any non-200 code: the cached
        // identity is used.
        val sessionResponse = runCatching { signedRequest("GET", "documents/session", null) }.getOrNull()
        if (sessionResponse?.code == 401) { status = "Accesul la documentele Cloud nu mai este autorizat."; return }
        if (sessionResponse?.code == 403) { status = "Preluarea documentelor necesită modulul Rapoarte."; return }
        // A 200 response refreshes the cache; any other code falls back to it, and the pass ends
        // if nothing is cached.
        val session = if (sessionResponse?.code == 200) JSONObject(sessionResponse.body).also { check(preferences.edit().putString("identity-$scope", it.toString()).commit()) } else JSONObject(preferences.getString("identity-$scope", null) ?: return)
        // Only digits are compared, so "ab-123" and "123" match; an ID with no digits stops the
        // pass.
        val taxId = session.getString("companyTaxId").filter(Char::isDigit); require(taxId.isNotEmpty())
        // Taken once, so every retry deadline set in this pass counts from the same moment.
        val now = System.currentTimeMillis()
        FiscalDocumentQueue(app).use { queue ->
            var declaredOrigin = preferences.getString("source-$scope", null).orEmpty()
            try {
                // Probes with take=1 to learn the origin, and stores it before reading the cursor,
                // because the queue keeps one cursor per origin.
                val first = json(connection(app, "documents?after=0&take=1"))
                declaredOrigin = uuid(first.getString("origin"))
                check(preferences.edit().putString("source-$scope", declaredOrigin).commit())
                val after = queue.cursor(scope, declaredOrigin)
                // With cursor 0 and an empty probe there is nothing new, so the probe is reused
                // instead of making a second request.
                val page = if (after == 0L && first.getJSONArray("items").length() == 0) first else json(connection(app, "documents?after=$after&take=20"))
                check(page.getString("origin") == declaredOrigin && page.getInt("schemaVersion") == 1)
                val items = page.getJSONArray("items")
                require(items.length() <= 20)
                var cursor = after
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val id = uuid(item.getString("id"))
                    val sequence = item.getLong("sequence")
                    // Sequences must rise strictly past the stored cursor: with cursor 5, items 6
                    // then 8 pass, while 8 then 7 throws and ends the fetch phase.
                    require(sequence > cursor)
                    cursor = sequence
                    if (!queue.known(scope, declaredOrigin, id)) {
                        val kind = item.getString("kind")
                        require(kind in listOf("ZNotice", "ZReport", "AnafExport"))
                        require(item.getInt("deviceId") > 0)
                        require(item.getString("serial").isNotBlank())
                        val itemTax = item.getString("taxId").filter(Char::isDigit)
                        // Items for another tax ID are recorded as "ignored" without downloading
                        // anything.
                        if (itemTax != taxId) { queue.stage(scope, declaredOrigin, item, "ignored"); continue }
                        // Notices carry no file; they are staged as "notice" and turned into
                        // readout jobs in the pending loop.
                        if (kind == "ZNotice") { require(item.getString("reportNumber").toInt() > 0); queue.stage(scope, declaredOrigin, item, "notice"); continue }
                        val size = item.getLong("size")
                        // Sizes run from 1 byte to 64 MiB, and ZReport files are further limited
                        // to 10 MiB.
                        require(size in 1..(64L * 1024 * 1024) && (kind != "ZReport" || size <= 10L * 1024 * 1024))
                        require(Regex("[a-fA-F0-9]{64}").matches(item.getString("sha256")))
                        // The name is later put raw into a multipart header, so this pattern
                        // leaves out quotes, slashes and line breaks.
                        require(Regex("[A-Za-z0-9_.-]{1,180}").matches(item.getString("fileName")))
                        val target = file(app, scope, declaredOrigin, id)
                        // Counts every file in the scope directory, including leftover .tmp files.
                        // For example, 250 MiB used plus a 10 MiB item exceeds 256 MiB and stops
                        // the page.
                        val used = target.parentFile!!.listFiles()?.sumOf(File::length) ?: 0L
                        if (used + size > 256L * 1024 * 1024) { status = "Coada documentelor este plină. Refă legătura cu Cloud."; break }
                        // The row is staged only after the file is fully checked and renamed into
                        // place, so a "queued" row always had a valid file at staging time.
                        download(app, id, item, target); queue.stage(scope, declaredOrigin, item, "queued")
                    }
                }
            } catch (e: Exception) {
                // Any failure ends the fetch phase only; the pending loop below still runs for
                // rows already staged.
                status = "FiscalNet indisponibil local; documentele salvate rămân în coadă."
            }
            val freshSession = sessionResponse?.code == 200
            queue.ensureOriginalTexts(scope)
            for (row in queue.pending(scope, now)) {
                // Rows from an older origin still have their stored data uploaded, but notice and
                // readout work is done only for the current origin.
                if (row.state !in listOf("queued", "text-ready") && row.origin != declaredOrigin) continue
                try {
                    if (row.metadata.optString("kind") == "ZOriginalText") {
                        originalText(app, queue, scope, row, now, freshSession)
                    } else if (row.state == "queued") {
                        // Uploads need a fresh 200 session response in this pass, not the cached
                        // identity.
                        if (sessionResponse == null || sessionResponse.code != 200) continue
                        // A per-scope deadline set by an earlier rate limit holds back every
                        // upload in this scope.
                        if (preferences.getLong("retry-$scope", 0L) > now) continue
                        val target = file(app, scope, row.origin, row.id)
                        if (!validFile(target, row.metadata)) {
                            // An older origin can no longer serve the file, so a missing or
                            // corrupt copy is final.
                            if (row.origin != declaredOrigin) { queue.update(scope, row, "error"); continue }
                            download(app, row.id, row.metadata, target)
                        }
                        val response = upload(cloud, row, target)
                        if (response.code == 429 || response.code == 503) {
                            // Rate limited: remember when to retry and stop uploading for this round
                            val retryAt = now + maxOf(30L, response.retryAfterSeconds) * 1000 + Random().nextInt(15_000)
                            check(preferences.edit().putLong("retry-$scope", retryAt).commit())
                            queue.update(scope, row, "queued", retryAt)
                            break
                        }
                        if (response.code in listOf(200, 202)) {
                            val receipt = JSONObject(response.body)
                            if (row.metadata.getString("kind") == "AnafExport") {
                                // A superseded export counts as done; the exportId must still be a
                                // valid UUID.
                                if (receipt.optString("disposition") == "Superseded") {
                                    uuid(receipt.getString("exportId"))
                                    queue.update(scope, row, "superseded")
                                    file(app, scope, row.origin, row.id).delete()
                                    continue
                                }
                                // The Cloud must confirm the same hash and size that were checked
                                // locally before the row counts as sent.
                                check(receipt.getString("sha256").equals(row.metadata.getString("sha256"), ignoreCase = true) && receipt.getLong("size") == row.metadata.getLong("size"))
                                uuid(receipt.getString("exportId"))
                            } else {
                                uuid(receipt.getString("documentId"))
                                check(receipt.getString("state") in listOf("Parsed", "Received", "ParsedSnapshot", "NeedsAttention"))
                            }
                            queue.update(scope, row, "sent")
                            file(app, scope, row.origin, row.id).delete()
                        } else {
                            // 400, 409, 413 and 422 are treated as final; any other code tries
                            // again in 60 seconds.
                            queue.update(scope, row, if (response.code in listOf(400, 409, 413, 422)) "error" else "queued", now + 60_000)
                        }
                    } else if (app.active == null && app.store.cart().isEmpty()) {
                        if (row.state == "requested" && row.job.isNotBlank()) {
                            val connection = connection(app, "jobs/" + row.job)
                            // An unknown job sends the row back to "notice" in 30 s with its job
                            // id cleared, so a new request will be made.
                            if (connection.responseCode == 404) {
                                connection.disconnect()
                                queue.update(scope, row, "notice", now + 30_000, "")
                                continue
                            }
                            val job = json(connection)
                            if (job.optString("status") in listOf("queued", "running")) { queue.update(scope, row, "requested", now + 45_000); continue }
                            // A success waits 5 minutes. A failure waits (attempts+1)*30 s, so 2
                            // attempts gives 90 s, capped at 15 minutes.
                            val delay = if (job.optBoolean("success")) 300_000L else minOf(900_000L, (row.attempts + 1) * 30_000L)
                            queue.update(scope, row, "notice", now + delay, "")
                        } else {
                            // The device id and serial from the notice must still match an
                            // attached device; otherwise the row is marked as an error.
                            val equipment = FiscalNet.equipmentStates(app)
                            if ((0 until equipment.length()).none { val item = equipment.getJSONObject(it); item.getInt("id") == row.metadata.getInt("deviceId") && item.getString("serial") == row.metadata.getString("serial") }) {
                                queue.update(scope, row, "error")
                                continue
                            }
                            val reportNumber = row.metadata.getString("reportNumber").toInt()
                            val deviceId = row.metadata.getInt("deviceId")
                            val connection = connection(app, "devices/$deviceId/receipt?async=true")
                            connection.requestMethod = "POST"
                            connection.doOutput = true
                            connection.setRequestProperty("Content-Type", "application/json")
                            // The report number is used as both ends of the RF range, so exactly
                            // one report is asked for.
                            val body = JSONArray()
                                .put("JOBID^" + UUID.randomUUID())
                                .put("RF^$reportNumber^$reportNumber^app://reports/MicroPOS_${deviceId}_Z$reportNumber.zip")
                                .toString().toByteArray(Charsets.UTF_8)
                            connection.setFixedLengthStreamingMode(body.size)
                            connection.outputStream.use { it.write(body) }
                            val jobId = json(connection).getString("jobId")
                            // Only a job id of this exact form is stored for later polling.
                            require(Regex("job_[a-f0-9]{32}").matches(jobId))
                            queue.update(scope, row, "requested", now + 45_000, jobId)
                        }
                    }
                } catch (e: Exception) {
                    // Backoff: 0 attempts gives 30 s plus 0 to 15 s of jitter, capped at 15
                    // minutes. One bad row does not stop the others.
                    queue.defer(scope, row, now + minOf(15L * 60_000, (row.attempts + 1L) * 30_000) + Random().nextInt(15_000))
                }
            }
            // Replaces any status message set earlier in the pass.
            status = queue.summary(scope)
        }
    }

    /**
     * Works in two phases. A "text-ready" row has its stored text uploaded to the Cloud. Any other
     * row reads the text through FiscalNetCommandClient and stores it as "text-ready".
     */
    private fun originalText(app: PosApp, queue: FiscalDocumentQueue, scope: String, row: FiscalDocumentQueue.Row, now: Long, freshSession: Boolean) {
        val target = file(app, scope, row.origin, row.id)
        if (row.state == "text-ready") {
            // The upload needs this pass's fresh session; otherwise the row waits unchanged.
            if (!freshSession) return
            val staged = JSONObject(row.job); val text = target.readBytes()
            // The stored bytes must match the hash recorded when the text was saved, guarding
            // against a changed or truncated file.
            check(text.size <= 800_000 && hash(String(text, Charsets.UTF_8)) == staged.getString("sha256"))
            val signedRequest = CloudEquipment.authorizedRequest(app) ?: return
            val response = signedRequest("POST", "documents/z-original-text", JSONObject()
                .put("deviceId", row.metadata.getInt("deviceId"))
                .put("serial", row.metadata.getString("serial"))
                .put("reportNumber", row.metadata.getString("reportNumber").toInt())
                .put("text", String(text, Charsets.UTF_8))) ?: return
            if (response.code == 200) { queue.update(scope, row, "text-sent"); target.delete(); return }
            val state = if (response.code in listOf(400, 409, 413, 422)) "error" else "text-ready"
            // Final codes mark the row as an error; other codes retry after at least 30 seconds.
            queue.update(scope, row, state, now + maxOf(30L, response.retryAfterSeconds) * 1000); return
        }
        // Same gate as notice requests: device commands are skipped while app.active is set or the
        // cart holds items.
        if (app.active != null || app.store.cart().isNotEmpty()) return
        val prefs = app.getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        val pkg = FiscalNet.installedPackage(app) ?: return
        if (FiscalNet.availability(prefs.getInt("port", 65400), prefs.getString("token", "").orEmpty(), pkg, false) != FiscalNet.Availability.READY) return
        val capability = FiscalNetCommandClient.call(app, "GET")
        // No command support means recheck in 5 minutes.
        if (capability.optBoolean("missing")) { queue.update(scope, row, "text-pending", now + 300_000); return }
        val origin = capability.getString("origin")
        // row.job keeps the origin of an earlier attempt; if the source has changed since, that
        // command cannot be trusted.
        if (row.job.isNotEmpty() && JSONObject(row.job).getString("origin") != origin) { queue.update(scope, row, "error"); return }
        val equipment = FiscalNet.equipmentStates(app)
        // A missing device throws here, and the caller defers the row with backoff.
        check((0 until equipment.length()).any { val item = equipment.getJSONObject(it); item.getInt("id") == row.metadata.getInt("deviceId") && item.getString("serial") == row.metadata.getString("serial") })
        var command = FiscalNetCommandClient.call(app, "GET", row.id)
        if (command.optBoolean("missing")) {
            val kinds = capability.getJSONArray("kinds")
            if ((0 until kinds.length()).none { kinds.getString(it) == "ReadZOriginal" }) { queue.update(scope, row, "text-pending", now + 300_000); return }
            // The origin is recorded before the POST, so if the response is lost a later pass
            // still checks the same origin when it finds the command by row.id.
            queue.update(scope, row, "text-running", now + 10_000, JSONObject().put("origin", origin).toString())
            command = FiscalNetCommandClient.call(app, "POST", row.id, JSONObject()
                .put("id", row.id).put("origin", origin).put("deviceId", row.metadata.getInt("deviceId")).put("serial", row.metadata.getString("serial"))
                .put("taxId", row.metadata.getString("taxId")).put("kind", "ReadZOriginal")
                .put("reportJson", JSONObject().put("First", row.metadata.getString("reportNumber").toInt()).toString()))
        }
        check(command.getString("origin") == origin)
        // While the command has not completed, the row stays as it is and is polled again on a
        // later pass.
        if (command.getString("state") != "Completed") return
        val result = command.getJSONObject("result")
        val text = result.optString("commandText")
        if (result.optBoolean("success") && text.isNotBlank()) {
            // 200,000 UTF-16 characters take at most 600,000 UTF-8 bytes, within the 800,000-byte
            // check in the text-ready branch.
            check(text.length <= 200_000)
            val partial = File(target.path + ".tmp")
            try {
                // Writing to a temp file, syncing and renaming means the target is either absent
                // or complete; the finally only removes a leftover after a failure.
                FileOutputStream(partial).use { it.write(text.toByteArray(Charsets.UTF_8)); it.fd.sync() }
                check(partial.renameTo(target))
            } finally {
                partial.delete()
            }
            // Deadline 0 makes the row ready to upload at once.
            queue.update(scope, row, "text-ready", 0, JSONObject().put("origin", origin).put("sha256", hash(text)).toString())
            return
        }
        queue.update(scope, row, "text-unavailable")
    }

    private fun validFile(file: File, meta: JSONObject): Boolean {
        // The size check rules out most bad files before hashing.
        if (!file.isFile || file.length() != meta.getLong("size")) return false
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input -> val b = ByteArray(65536); while (true) { val r = input.read(b); if (r < 0) break; digest.update(b, 0, r) } }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }.equals(meta.getString("sha256"), ignoreCase = true)
    }

    /**
     * Streams into a temp file while hashing, and renames only after both size and hash match, so
     * the target never holds a partial download.
     */
    private fun download(app: PosApp, id: String, metadata: JSONObject, target: File) {
        val connection = connection(app, "documents/$id/file")
        val partial = File(target.path + ".tmp")
        try {
            check(connection.responseCode == 200)
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { out ->
                    val b = ByteArray(65536)
                    while (true) {
                        val r = input.read(b); if (r < 0) break
                        total += r
                        // Stops as soon as the server sends more than the stated size, before the
                        // extra bytes are written.
                        check(total <= metadata.getLong("size"))
                        digest.update(b, 0, r); out.write(b, 0, r)
                    }
                    out.fd.sync()
                }
            }
            check(total == metadata.getLong("size") && digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }.equals(metadata.getString("sha256"), ignoreCase = true))
            check(partial.renameTo(target))
        } finally {
            partial.delete()
            connection.disconnect()
        }
    }

    private fun upload(cloud: CloudEquipment.HubSession, row: FiscalDocumentQueue.Row, file: File): CloudEquipment.Response {
        val metadata = row.metadata
        val zReport = metadata.getString("kind") == "ZReport"
        val boundary = "MicroPOS" + UUID.randomUUID().toString().replace("-", "")
        // linkedMapOf keeps the fields in the order they are put in the form.
        val fields = linkedMapOf("deviceId" to metadata.getInt("deviceId").toString(), "serial" to metadata.getString("serial"), "sha256" to metadata.getString("sha256"))
        // ZReport sends the report number; exports send from, to, generationId and generatedAt.
        if (zReport) fields["reportNumber"] = metadata.getString("reportNumber")
        else listOf("from", "to", "generationId", "generatedAt").forEach { fields[it] = metadata.getString(it) }
        // Values are put raw into the multipart body, so a line break could start a forged part.
        fields.values.forEach { require(!it.contains('\r') && !it.contains('\n')) }
        val head = fields.entries.joinToString("") { (k, v) -> "--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n" } +
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${metadata.getString("fileName")}\"\r\nContent-Type: ${if (zReport) "application/pkcs7-mime" else "application/zip"}\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        val path = if (zReport) "z-report" else "anaf-export"
        val url = "${cloud.origin}/api/agent/v1/micropos-app/documents/$path"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"; instanceFollowRedirects = false; connectTimeout = 5000; readTimeout = 60000
                doOutput = true; setRequestProperty("Authorization", "Bearer ${cloud.token}")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The length must equal exactly what is written below: the same encoded head and
                // tail plus the file length.
                setFixedLengthStreamingMode(head.toByteArray().size.toLong() + file.length() + tail.toByteArray().size)
            }
            connection.outputStream.use { out -> out.write(head.toByteArray()); file.inputStream().use { it.copyTo(out, 65536) }; out.write(tail.toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The error body may be missing, which gives empty text; any body is capped at 64 KiB.
            val text = stream?.use { input -> java.io.ByteArrayOutputStream().also { out -> val b = ByteArray(4096); while (true) { val r = input.read(b); if (r < 0) break; check(out.size() + r <= 65536); out.write(b, 0, r) } }.toString("UTF-8") }.orEmpty()
            // Only a Retry-After given in seconds is used, clamped to 0..86400; an HTTP-date value
            // gives 0.
            return CloudEquipment.Response(code, text, connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(0L, 86_400L) ?: 0L)
        } finally { connection.disconnect() }
    }
}
