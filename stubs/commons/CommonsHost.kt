// Stand-in for Wikimedia Commons as CommonsImages uses it: the search API on commons.wikimedia.org
// (generator=search over file titles, imageinfo thumburl at iiurlwidth) and the thumbnails on
// upload.wikimedia.org, over a few placeholder PNGs drawn here.
package ro.dorsaren.micropos.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object CommonsHost {
    const val HOST = "commons.wikimedia.org"
    const val UPLOAD = "upload.wikimedia.org"

    /** The files it holds: title (without "File:") to its colour. */
    val files = linkedMapOf(
        "Espresso cup.png" to Color(90, 50, 20),
        "Espresso beans.png" to Color(60, 30, 10),
        "Cheese wheel.png" to Color(240, 200, 60),
        "Orange juice glass.png" to Color(250, 150, 0),
    )

    fun start() {
        HttpsHost.route(HOST, ::search)
        HttpsHost.route(UPLOAD, ::thumbnail)
        HttpsHost.start()
    }

    /** The HTTPS address of a file's thumbnail [width] pixels wide. */
    fun thumb(title: String, width: Int = 500) =
        "https://$UPLOAD/thumb/${title.replace(' ', '_')}/${width}px-${title.replace(' ', '_')}"

    private fun search(request: Request): Response {
        if (request.path != "/w/api.php" || request.query["generator"] != "search")
            return Response.json("""{"error":{"code":"badvalue"}}""")
        // Every word of the search (filetype: keywords aside) must appear in the title.
        val words = request.query["gsrsearch"].orEmpty().split(' ')
            .filter { it.isNotBlank() && !it.contains(':') }.map { it.lowercase() }
        val width = request.query["iiurlwidth"]?.toIntOrNull() ?: 500
        val limit = request.query["gsrlimit"]?.toIntOrNull() ?: 10
        val hits = files.keys.filter { title -> words.isNotEmpty() && words.all { title.lowercase().contains(it) } }.take(limit)
        if (hits.isEmpty()) return Response.json("""{"batchcomplete":true}""")
        val pages = JSONArray()
        hits.forEachIndexed { index, title ->
            pages.put(JSONObject().put("ns", 6).put("title", "File:$title").put("index", index + 1)
                .put("imageinfo", JSONArray().put(JSONObject().put("thumburl", thumb(title, width))
                    .put("url", "https://$UPLOAD/${title.replace(' ', '_')}").put("mime", "image/png"))))
        }
        return Response.json(JSONObject().put("batchcomplete", true)
            .put("query", JSONObject().put("pages", pages)).toString())
    }

    /** GET /thumb/<name>/<width>px-<name> (or /<name>): a PNG of the file's colour, width × width·3/4. */
    private fun thumbnail(request: Request): Response {
        val parts = request.path.removePrefix("/").split('/')
        val name = parts.last().substringAfter("px-").replace('_', ' ')
        val colour = files[name] ?: return Response.text("Not found", 404)
        val width = parts.last().substringBefore("px-", "").toIntOrNull()?.coerceIn(1, 1000) ?: 640
        val image = BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = colour; fillRect(0, 0, image.width, image.height); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Response(200, bytes, mapOf("Content-Type" to "image/png"))
    }
}
