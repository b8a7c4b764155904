/*
 * Shows and drives the online catalog import pairing screen, and is open only to a manager
 * operator while CatalogAuthority does not report the catalog as managed. onCreate checks that
 * access, builds a scrollable vertical layout in code and wires each button to an OnlineImport
 * call. No state is pushed to the screen: the refresh runnable polls every 500 ms between onStart
 * and onStop, and render copies OnlineImport's shared session, status, challenge, connected,
 * running and saving values into view text and visibility.
 */
package ro.dorsaren.micropos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

class OnlineImportActivity : LocalizedActivity() {
  private lateinit var status: TextView
  private lateinit var code: TextView
  private lateinit var challenge: TextView
  private lateinit var qr: ImageView
  private lateinit var connect: Button
  private lateinit var allow: Button
  private lateinit var reject: Button
  private lateinit var browser: Button
  private lateinit var close: Button
  private var local = false
  private var renderedUrl = ""

  private val pos get() = application as PosApp
  /**
   * A null operator counts as not allowed, because only an operator with manager set to true
   * passes.
   */
  private fun allowed(): Boolean {
    val operator = pos.operator()
    return operator?.manager == true && !CatalogAuthority.managed(pos)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This check runs before any view is built, so finishing here leaves the lateinit views
    // uninitialised, which onStart and onStop guard against.
    if (!allowed()) {
      finish()
      return
    }
    OnlineImport.resume(pos)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(px(16), px(20), px(16), px(20))
      setBackgroundColor(getColor(R.color.pos_paper))
      // From API 35 the listener adds system bar and cutout insets to the base padding, so a 24 px
      // top bar gives px(20) + 24 on top.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        setOnApplyWindowInsetsListener { view, insets ->
          val bars = insets.getInsets(
            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
          )
          view.setPadding(px(16) + bars.left, px(20) + bars.top, px(16) + bars.right, px(20) + bars.bottom)
          // The insets are returned unconsumed.
          insets
        }
      }
    }
    root.addView(
      editorHeader(this, getString(R.string.online_catalog_title))
    )
    root.addView(
      makeText().apply {
        text = "Deschide import.catalog-vendor.example pe calculator. Introdu codul și confirmă conectarea pe acest terminal. Păstrează MicroPOS conectat la internet."
      }
    )
    status = makeText()
    root.addView(status)
    code = makeText(42f).apply {
      gravity = Gravity.CENTER
      setTextIsSelectable(true)
    }
    root.addView(code)
    qr = ImageView(this).apply {
      contentDescription = "Cod QR pentru conectarea browserului"
      adjustViewBounds = true
    }
    root.addView(
      qr,
      LinearLayout.LayoutParams(px(220), px(220)).also {
        it.gravity = Gravity.CENTER_HORIZONTAL
      }
    )
    challenge = makeText(24f).apply { gravity = Gravity.CENTER }
    root.addView(challenge)
    connect = makeButton("Pornește sesiunea", primary = true) {
      OnlineImport.create(pos, if (local) "https://127.0.0.1:7298" else OnlineImport.production)
    }
    root.addView(connect)
    allow = makeButton("Permite conectarea", primary = true) {
      // A click does nothing when no challenge is pending; the same holds for reject.
      OnlineImport.challenge?.let { OnlineImport.approve(pos, it, true) }
    }
    root.addView(allow)
    reject = makeButton("Respinge conectarea") {
      OnlineImport.challenge?.let { OnlineImport.approve(pos, it, false) }
    }
    root.addView(reject)
    browser = makeButton("Deschide editorul pe acest dispozitiv") {
      OnlineImport.session?.optString("pairingUrl")?.let {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
      }
    }
    root.addView(browser)
    close = makeButton("Închide și șterge sesiunea temporară") {
      // Closing asks for confirmation first, and only the positive button calls
      // OnlineImport.close.
      PosAlertBuilder(this)
        .setMessage("Modificările nesalvate în Android vor fi pierdute. Închizi sesiunea?")
        .setPositiveButton("Închide sesiunea") { _, _ -> OnlineImport.close(pos) }
        .setNegativeButton("Continuă", null).show()
    }
    root.addView(close)
    root.addView(makeButton("Înapoi") { finish() })
    setContentView(
      ScrollView(this).apply { addView(root) }
    )
    render()
  }

  private fun makeText(size: Float = 16f) = TextView(this).apply {
    textSize = size
    setTextColor(getColor(R.color.pos_ink))
    setPadding(0, px(10), 0, px(10))
  }

  private fun makeButton(
    label: String,
    primary: Boolean = false,
    action: () -> Unit
  ) = Button(this).apply {
    catalogButton(this, primary)
    text = label
    // Every click checks allowed() again, so if permission is lost after the screen opened, the
    // activity finishes instead of running the action.
    setOnClickListener { if (allowed()) action() else finish() }
  }

  /**
   * The runnable re-posts itself on the status view, which gives a 500 ms loop that also finishes
   * the activity as soon as access is revoked.
   */
  private val refresh = object : Runnable {
    override fun run() {
      if (!allowed()) {
        finish()
        return
      }
      render()
      status.postDelayed(this, 500)
    }
  }

  private fun render() {
    val session = OnlineImport.session
    // Text is assigned only when it differs, so an unchanged tick does not set the view's text
    // again.
    if (status.text?.toString() != OnlineImport.status) status.text = OnlineImport.status
    val pending = OnlineImport.challenge
    challenge.isVisible = pending != null
    val challengeText = if (pending == null) "" else "Cod de verificare\n$pending"
    if (challenge.text?.toString() != challengeText) challenge.text = challengeText
    // The code, QR and browser button show only while a session exists that is neither connected
    // nor awaiting a challenge answer.
    val waiting = session != null && !OnlineImport.connected && pending == null
    code.isVisible = waiting
    val codeText = session?.optString("code").orEmpty()
    if (code.text?.toString() != codeText) code.text = codeText
    qr.isVisible = waiting
    browser.isVisible = waiting
    val url = session?.optString("pairingUrl").orEmpty()
    // The QR code is encoded only when the pairing URL changes, and renderedUrl remembers the last
    // one encoded.
    if (url.isNotEmpty() && url != renderedUrl) {
      val size = 440
      val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
      val pixels = IntArray(size * size)
      for (index in pixels.indices) {
        // Pixels are in row-major order: x = index % size and y = index / size, so index 441 maps
        // to module (1, 1).
        pixels[index] = if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE
      }
      qr.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565))
      renderedUrl = url
    }
    // When the session ends, the bitmap and the cache are cleared so the same URL would be encoded
    // again later.
    if (session == null && renderedUrl.isNotEmpty()) {
      qr.setImageDrawable(null)
      renderedUrl = ""
    }
    connect.isVisible = session == null
    // Connect is disabled while an operation is running, and close is disabled while saving.
    connect.isEnabled = !OnlineImport.running
    allow.isVisible = pending != null
    reject.isVisible = allow.isVisible
    close.isVisible = session != null
    close.isEnabled = !OnlineImport.saving
  }

  override fun onStart() {
    super.onStart()
    // This guard skips polling when onCreate finished early without building views.
    if (::status.isInitialized) refresh.run()
  }

  override fun onStop() {
    if (::status.isInitialized) status.removeCallbacks(refresh)
    super.onStop()
  }
}
