package ro.dorsaren.micropos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Shared loader for product-link images: a bounded in-memory LRU, a two-thread worker pool and a
 * disk cache keyed by the SHA-256 of the URL, trimmed to 32 MiB. Views are referenced weakly and
 * only receive the bitmap if they still show the same link. Only plain https links are fetched.
 */
internal object ProductLinkImages {
    /**
     * Callbacks posted here run on the main thread, where views may be touched and where pending
     * and the caches are updated.
     */
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * Sized in bytes through sizeOf, so a 1000x1000 ARGB_8888 bitmap (4,000,000 bytes) takes about
     * a quarter of the 16 MiB.
     */
    private val memory = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * Used only by load and by main-thread callbacks, with no lock, so load must be called on the
     * main thread.
     */
    private val pending = LinkedHashMap<String, MutableList<WeakReference<ImageView>>>()
    // failed loads are remembered for a minute so they are not retried right away
    private val failures = LruCache<String, Long>(256)   // url -> retry-after epoch ms

    fun load(view: ImageView, link: String) {
        // The tag records the link this view wants now; a view reused for another link ignores the
        // older result.
        view.tag = link
        memory.get(link)?.let { bitmap ->
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.setImageBitmap(bitmap)
            return
        }
        // Within a minute of a failure the link is skipped and the view keeps whatever it already
        // shows.
        if ((failures.get(link) ?: 0L) > System.currentTimeMillis()) return
        val reference = WeakReference(view)
        val waiters = pending[link]
        // A link already being fetched gets another waiter instead of a second download.
        if (waiters != null) {
            waiters.add(reference)
            return
        }
        pending[link] = mutableListOf(reference)
        val application = view.context.applicationContext
        worker.execute {
            // Any exception, including a refused link, becomes null and is recorded as a failure.
            val bitmap = runCatching { read(application, link) }.getOrNull()
            main.post {
                if (bitmap != null) memory.put(link, bitmap) else failures.put(link, System.currentTimeMillis() + 60_000)
                pending.remove(link)?.forEach { waiter ->
                    val target = waiter.get()?.takeIf { it.tag == link }
                    if (target != null && bitmap != null) {
                        target.scaleType = ImageView.ScaleType.CENTER_CROP
                        target.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    private fun read(context: Context, link: String): Bitmap {
        val url = URL(link)
        // Links that are not https or that carry user info throw here.
        require(url.protocol == "https" && url.userInfo.isNullOrEmpty())
        val directory = File(context.cacheDir, "product-link-images").apply { check(isDirectory || mkdirs()) }
        // Hex SHA-256 gives a fixed 64-character file name whatever characters the link contains.
        val key = MessageDigest.getInstance("SHA-256").digest(link.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val cached = File(directory, "$key.img")
        // Cached files over 2 MiB are not decoded; the image is downloaded again.
        if (cached.isFile && cached.length() <= 2 * 1024 * 1024L) {
            BitmapFactory.decodeFile(cached.path)?.let { bitmap ->
                cached.setLastModified(System.currentTimeMillis())
                return bitmap
            }
        }
        val bytes = CatalogImage.download(link)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Imagine invalidă")
        // Disk errors are ignored; the decoded bitmap is still returned.
        runCatching {
            val temporary = File.createTempFile("writing-", ".tmp", directory)
            try {
                temporary.writeBytes(bytes)
                Os.rename(temporary.path, cached.path)   // atomic replace: readers see old or new
            } finally {
                // After a successful rename the temporary path no longer exists, so this only
                // removes leftovers.
                temporary.delete()
            }
            // trim the disk cache to 32 MiB, least recently used first
            var total = directory.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
            // Every file counts toward the total, but only .img files are deleted.
            directory.listFiles()?.filter { it.extension == "img" }
                ?.sortedBy { it.lastModified() }
                ?.forEach { candidate ->
                    if (total <= 32 * 1024 * 1024L) return@forEach
                    val length = candidate.length()
                    if (candidate.delete()) total -= length
                }
        }
        return bitmap
    }
}
