package ro.dorsaren.micropos

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.SupportCrm

/** SupportActivity against the FiscalNet stand-in's support settings and the support CRM stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * A getter, so each use reads Harness.app afresh instead of keeping the app of an earlier
     * sandbox.
     */
    private val app get() = Harness.app

    @Before
    fun setUp() {
        // The provider must exist before any support screen stores data, so it is installed first.
        keystore()
        Harness.passAccessCheck()
        Harness.manager()
        SupportCrm.start()
    }

    @After
    fun tearDown() {
        FiscalNetStandIn.stop()
        SupportCrm.reset()
    }

    @Test
    fun theMenuOpensSupportWithTheProfilesContactsAndTheHelpCentre() {
        // A cashier is signed in, so the menu entry to support does not depend on manager rights.
        app.operatorId = app.operators.save(Operator(0, "Ion Casier", false, "Casier", true, false), null)
        val main = Harness.start(MainActivity::class.java)
        main.navigateFromMenu(R.string.support_title)
        val support = Harness.start(SupportActivity::class.java, shadowOf(main).nextStartedActivity)
        until { support.find(support.getString(R.string.support_call)) != null }
        // Clicks the entry with that title and returns the intent it started.
        fun opened(title: Int): Intent {
            support.find(support.getString(title))!!.performClick()
            return shadowOf(support).nextStartedActivity
        }
        opened(R.string.support_call).let { assertEquals(listOf(Intent.ACTION_DIAL, "tel:+40210000000"), listOf(it.action, it.dataString)) }
        opened(R.string.support_email).let {
            // An email address is sent as a mailto URI, whose address is the scheme-specific part.
            assertEquals(listOf(Intent.ACTION_SENDTO, "mailto", "suport@helpdesk.example"),
                listOf(it.action, it.data!!.scheme, it.data!!.schemeSpecificPart))
        }
        opened(R.string.support_center).let { assertEquals(listOf(Intent.ACTION_VIEW, SupportProfile.CENTER), listOf(it.action, it.dataString)) }
    }

    @Test
    fun aServiceErrorOrAnInvalidProfileShowsItsMessageAndAValidProfileIsRemembered() {
        FiscalNetStandIn.supportError = "maintenance"
        val support = Harness.start(SupportActivity::class.java)
        until { support.find(support.getString(R.string.support_service_unavailable)) != null }
        assertNull(support.find(support.getString(R.string.support_call)))
        FiscalNetStandIn.supportError = ""
        // A five-character key is under the 32-character minimum, so the profile is refused as
        // invalid.
        FiscalNetStandIn.supportApiKey = "short"
        refresh(support)
        until { support.find("Cheia de suport nu este validă.") != null }
        // 36 characters lie within 32 to 512, so this profile is accepted and kept.
        FiscalNetStandIn.supportApiKey = "standin-support-key-0123456789abcdef"
        refresh(support)
        until { support.find(support.getString(R.string.support_email)) != null }
        // FiscalNet cannot answer any more: a new screen still has the remembered contacts.
        FiscalNetStandIn.supportError = "maintenance"
        val again = Harness.start(SupportActivity::class.java)
        until { again.find(again.getString(R.string.support_email)) != null }
        assertNull(again.find(again.getString(R.string.support_service_unavailable)))
    }

    @Test
    fun aTicketPassesTheDialogsChecksAndIsKeptWithItsNumber() {
        val support = Harness.start(SupportActivity::class.java)
        val dialog = open(support, SupportKind.TICKET)
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The three text fields are, in view order, subject, description and reply contact.
        val (subject, description, reply) = dialog.views().filterIsInstance<EditText>().toList()
        val consent = dialog.views().filterIsInstance<CheckBox>().single()
        // The dialog previews the context it will attach, and that preview includes the company
        // name.
        assertTrue(dialog.find("\"ExportKind\": \"TICKET\"")!!.text.contains("Cafeneaua Test SRL"))
        consent.isChecked = true
        // Consent alone is not enough; the description is still empty.
        assertFalse(send.isEnabled) // no description yet
        description.setText("Imprimanta nu răspunde.")
        assertTrue(send.isEnabled) // the reply contact is optional
        // A subject of only a space counts as empty.
        subject.setText(" ")
        assertFalse(send.isEnabled)
        subject.setText("Imprimanta")
        consent.isChecked = false
        assertFalse(send.isEnabled)
        consent.isChecked = true
        reply.setText("ana@cafenea.example")
        send.performClick()
        until { dialog.find(dialog.context.getString(R.string.support_sent, "TT-00001")) != null }
        val ticket = SupportCrm.tickets.single()
        // Each value typed into the dialog, and the company's name and fiscal code, reach the CRM
        // under its own field name.
        assertEquals(listOf("Imprimanta", "Imprimanta nu răspunde.", "ana@cafenea.example", "Cafeneaua Test SRL", "12345678"),
            listOf("Title", "Description", "Contact", "ClientName", "FiscalCode").map { ticket.fields[it] })
        // The ticket is sent with the profile's key.
        assertEquals(FiscalNetStandIn.supportApiKey, ticket.key)
        // A plain ticket carries only the context file.
        assertEquals(setOf("context.json"), ticket.files.keys)
        dialog.dismiss()
        // The ticket list row starts with the number and a line break, which tells it apart from
        // the dialog text.
        until { support.find("TT-00001\n") != null }
        assertEquals(listOf("TT-00001" to "Nou"), SupportStore.tickets(app).map { it.number to it.status })
    }

    @Test
    fun aLogCarriesTheChosenPeriodsEventsRedacted() {
        // The sale's info holds a password value and a Luhn-valid card number, both of which must
        // be masked in the journal.
        sale("issued", "Bon 7; parola=1234 card 4111 1111 1111 1111")
        val support = Harness.start(SupportActivity::class.java)
        // Yesterday holds no events: the dialog says so and nothing can be sent.
        var dialog = open(support, SupportKind.LOG, ReportPreset.YESTERDAY)
        assertTrue(dialog.find(dialog.context.getString(R.string.support_no_events)) != null)
        // Consent is given, and send stays disabled because there is nothing to send.
        dialog.views().filterIsInstance<CheckBox>().single().isChecked = true
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.dismiss()
        dialog = open(support, SupportKind.LOG, ReportPreset.TODAY)
        send(dialog)
        val journal = SupportCrm.tickets.single().files.getValue("journal.jsonl")
        // The journal is passed as the failure message so a failed check shows what was sent.
        assertTrue(journal, journal.contains("Bon 7; parola=[REDACTED] card [CARD REDACTED]"))
        // The log's context names the start of the chosen period.
        assertTrue(SupportCrm.tickets.single().files.getValue("context.json").contains("\"From\""))
    }

    @Test
    fun theLastErrorSendsOnlyTheNewestFailedSale() {
        // Three sales in order. The issued one is newest but did not fail, so it is skipped; of
        // the other two, only the later, rejected one is sent.
        sale("review", "Hârtie terminată")
        sale("rejected", "Licență invalidă")
        sale("issued", "Bon 9")
        val support = Harness.start(SupportActivity::class.java)
        send(open(support, SupportKind.LAST_ERROR))
        val journal = SupportCrm.tickets.single().files.getValue("journal.jsonl").trim().lines()
        assertEquals(1, journal.size)
        assertTrue(journal[0], journal[0].contains("\"State\":\"rejected\"") && journal[0].contains("Licență invalidă"))
    }

    @Test
    fun pollingShowsTheReplyAndStatusAndStopsOnceTheTicketIsClosed() {
        val support = Harness.start(SupportActivity::class.java)
        // The helper fills in the description, since a ticket without one cannot be sent.
        send(open(support, SupportKind.TICKET, description = "Nu pornește."))
        ShadowDialog.getLatestDialog().dismiss()
        until { support.find("TT-00001\n") != null }
        SupportCrm.answer("TT-00001", "Reinstalați FiscalNet.", "În lucru")
        // Advancing the main looper by a minute lets the screen's poll run.
        minute()
        until { support.find("În lucru") != null }
        // Clicking the row opens a dialog with the CRM's latest reply.
        support.find("TT-00001\n")!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().find("Reinstalați FiscalNet.") != null)
        ShadowDialog.getLatestDialog().dismiss()
        SupportCrm.answer("TT-00001", "Rezolvat.", "Închis")
        minute()
        until { support.find("Închis") != null }
        // The poll count is taken once the ticket shows as closed; another minute must not raise
        // it.
        val polls = SupportCrm.tickets.single().polls
        minute()
        // Waiting for Refresh to be enabled again ensures any refresh in progress has ended before
        // the count is compared.
        until { support.find(support.getString(R.string.support_refresh))!!.isEnabled }
        assertEquals(polls, SupportCrm.tickets.single().polls)
    }

    @Test
    fun redactionMasksKeysCredentialsAndLuhnCardNumbersOnly() {
        // A 40-character key given to redact is masked wherever it appears literally.
        val key = "k".repeat(40)
        // 4111111111111111 passes the Luhn check: doubled digits give 8 plus seven 2s, 22 in all,
        // plus eight undoubled 1s, 30, a multiple of 10. Ending in 2 gives 31, so that number is
        // kept. Twenty-three digits are kept as too long for a card, and short numbers are left
        // alone.
        val cases = mapOf(
            "sent $key here" to "sent [REDACTED] here",
            "https://ana:pw@host/x" to "https://[REDACTED]@host/x",
            "Authorization: Bearer abc.def" to "Authorization: [REDACTED]",
            "password=hunter2; next" to "password=[REDACTED]; next",
            "\"token\": \"a b c\", ok" to "\"token\": [REDACTED], ok",
            "api-key:xyz&other" to "api-key:[REDACTED]&other",
            "card 4111-1111-1111-1111 end" to "card [CARD REDACTED] end",
            "card 4111111111111112 end" to "card 4111111111111112 end",
            "zeros 0000000000000000" to "zeros 0000000000000000",
            "long 41111111111111111111111" to "long 41111111111111111111111",
            "bon 1234 total 55" to "bon 1234 total 55",
        )
        // The input text is the assertion message, so a failure names the case.
        cases.forEach { (text, expected) -> assertEquals(text, expected, SupportDiagnostics.redact(text, key)) }
    }

    @Test
    fun aProfileNeedsTheTicketRouteOverHttpsAndAKeyOf32To512Characters() {
        val key = "k".repeat(32)
        // Wraps ApiUrl and ApiKey, plus any extra JSON, as a string in the Message of an envelope
        // with Status OK, which is how the profile arrives. runCatching turns a refusal into a
        // failure.
        fun profile(url: String, key: String, extra: String = "") = runCatching {
            val message = """{"ApiUrl":"$url","ApiKey":"$key"$extra}"""
            SupportProfile.envelope(org.json.JSONObject().put("Status", "OK").put("Message", message).toString())
        }
        // A lower-case supportemail key is still read into the profile's email.
        assertEquals(SupportProfile("https://h.example/api/interactions/technical-tickets/", key, "s@h.example", "021"),
            profile("https://h.example/api/interactions/technical-tickets/", key, ""","supportemail":"s@h.example","Phone":"021"""").getOrThrow())
        // The diagnostics route is also accepted, with a key at the 512-character maximum.
        assertTrue(profile("https://h.example/api/diagnostics/logs", "k".repeat(512)).isSuccess)
        // Refused: plain HTTP, a query string, another path, keys of 31 and 513 characters, and a
        // 32-character key whose JSON escape decodes to a tab.
        listOf(
            "http://h.example/api/interactions/technical-tickets" to key,
            "https://h.example/api/interactions/technical-tickets?x=1" to key,
            "https://h.example/api/other" to key,
            "https://h.example/api/diagnostics/logs" to "k".repeat(31),
            "https://h.example/api/diagnostics/logs" to "k".repeat(513),
            "https://h.example/api/diagnostics/logs" to "k".repeat(31) + "\\t",
        ).forEach { (url, bad) -> assertTrue(url, profile(url, bad).isFailure) }
        // An envelope whose status is not OK is refused even with an empty message.
        assertTrue(runCatching { SupportProfile.envelope("""{"Status":"error","Message":"{}"}""") }.isFailure)
        // A leading 00 becomes +, spaces, brackets and dashes are removed, and text such as an
        // extension or too few digits gives null.
        assertEquals(listOf("tel:+40721000000", "tel:0210000000", null, null),
            listOf("0040 721 000 000", "(021) 000-0000", "021 ext 5", "12345").map(SupportContact::phone))
    }

    // --- helpers ---

    private fun minute() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))

    /**
     * Unlike the startup tests' wait, this one settles before each check, up to 200 rounds, and
     * throws if the condition never holds.
     */
    private fun until(condition: () -> Boolean) {
        repeat(200) { Harness.settle(1); if (condition()) return }
        throw AssertionError("condition not met")
    }

    private fun refresh(support: SupportActivity) = support.find(support.getString(R.string.support_refresh))!!.performClick()

    /** A sale of one coffee finished in [state] with [info], through the app's cart and dispatch. */
    private fun sale(state: String, info: String) {
        val catalog = CatalogStore(app.store)
        val id = catalog.saveArticle(Article(Product(0, "Cafea", 1250, 1, "Băuturi")))
        CatalogCart.add(app.store, catalog.article(app.store.product(id)!!), 1250, 1000, emptyList())
        val snapshot = app.store.checkoutCart()
        app.store.finish(app.store.begin(snapshot, listOf(Payment(Tender.CASH, 1250))).id, state, info)
    }

    /** Opens the request dialog of [kind] (a log for [preset]) from the screen and waits for its preparation. */
    private fun open(support: SupportActivity, kind: SupportKind, preset: ReportPreset? = null, description: String = ""): AlertDialog {
        support.find(support.getString(R.string.support_send_choice))!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind.ordinal)
        if (preset != null) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preset.ordinal)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog gathers what it will send in the background; it is ready once the preparing
        // text is gone.
        until { dialog.find(dialog.context.getString(R.string.support_preparing)) == null }
        // The second text field is the description.
        if (description.isNotEmpty()) dialog.views().filterIsInstance<EditText>().elementAt(1).setText(description)
        return dialog
    }

    /** Gives consent, sends and waits for the ticket number. */
    private fun send(dialog: AlertDialog) {
        // Consent is always given here, so a send that does not complete points at the other
        // inputs.
        dialog.views().filterIsInstance<CheckBox>().single().isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Every test sends a single ticket, so the number is always the first one.
        until { dialog.find(dialog.context.getString(R.string.support_sent, "TT-00001")) != null }
    }

    private fun Dialog.views() = window!!.decorView.tree()
    private fun Dialog.find(text: String) = views().filterIsInstance<TextView>().firstOrNull { it.text.contains(text) }
    private fun SupportActivity.find(text: String) =
        window.decorView.tree().filterIsInstance<TextView>().firstOrNull { it.text.contains(text) }

    /**
     * Test-only: Robolectric has no AndroidKeyStore, so SupportStore gets a provider of that name
     * that keeps AES keys in memory by alias.
     */
    private fun keystore() {
        // The provider is installed once per process; a second call would otherwise register a
        // second one under the same name.
        if (Security.getProvider("AndroidKeyStore") != null) return
        // Store and Generator share this map, so a key generated under an alias is the one the key
        // store returns for it.
        val keys = ConcurrentHashMap<String, SecretKey>()
        // Only key entries exist. Certificates are never held, and setting entries from outside
        // throws, so keys come only from Generator.
        class Store : KeyStoreSpi() {
            override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
            override fun engineLoad(param: java.security.KeyStore.LoadStoreParameter?) {}
            override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
            override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
            override fun engineAliases() = Collections.enumeration(keys.keys)
            override fun engineSize() = keys.size
            override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineGetCertificate(alias: String) = null
            override fun engineGetCertificateChain(alias: String) = null
            override fun engineGetCreationDate(alias: String) = null
            override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<java.security.cert.Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<java.security.cert.Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = throw UnsupportedOperationException()
            override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
            override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        }
        // The alias comes from the KeyGenParameterSpec passed at init; the other init forms leave
        // the alias as it was.
        class Generator : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) {}
            override fun engineInit(size: Int, random: SecureRandom?) {}
            override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) { alias = (spec as KeyGenParameterSpec).keystoreAlias }
            /**
             * Each key is 32 random bytes, an AES-256 key, stored under the current alias.
             */
            override fun engineGenerateKey(): SecretKey =
                SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
        }
        // Two services are offered: a KeyStore named AndroidKeyStore and an AES KeyGenerator, each
        // built with a new instance per request.
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "test keystore") {
            init {
                putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?): Any = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?): Any = Generator()
                })
            }
        })
    }
}
