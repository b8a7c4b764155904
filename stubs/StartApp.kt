// Host part of the device (Robolectric plays Android): starts the stand-ins, installs the FiscalNet
// stand-in, launches MicroPOS through its launcher intent as a launcher would, lets the main looper
// run, follows the screens the app starts, and leaves a PNG of the screen on top and its visible
// text in target/start/ (the text also goes to the console). Run: see README.md ("Start the app").
package ro.dorsaren.micropos.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        listOf(UpdateHost::start, CloudStandIn::start, ImportService::start, SupportCrm::start, AnafHost::start,
            CommonsHost::start).forEach { it() }
        FiscalNetStandIn.install(app)
        try {
            val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
            var top: Activity = Robolectric.buildActivity(
                Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch,
            ).setup().get()
            // Each screen the app starts in its own package comes on top, until none is started.
            while (true) {
                settle()
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.packageName == app.packageName) top = Robolectric.buildActivity(
                    Class.forName(next.component!!.className).asSubclass(Activity::class.java), next,
                ).setup().get()
            }
            record(top)
        } finally {
            FiscalNetStandIn.stop()
            HttpsHost.stop()
        }
    }

    /** Runs the main looper while background reads (access, FiscalNet) post their results. */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    private fun record(activity: Activity) {
        val out = File(System.getProperty("stubs.out", "target"), "start").apply { mkdirs() }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = buildList { visibleText(view, this) }.joinToString("\n")
        File(out, "screen.txt").writeText("${activity.javaClass.simpleName}\n$text\n")
        println("Screen on top: ${activity.javaClass.simpleName}\n$text\n(${out.path}/screen.png)")
    }

    private fun visibleText(view: View, lines: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) lines += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) visibleText(view.getChildAt(i), lines)
    }
}
