/*
 * Saves the card stage for each job in the store after every step, so a retried job resumes where
 * it stopped. An empty stage skips card handling. "detect" asks FiscalNet for the card mode and
 * saves "automatic" or "authorize". "authorize" runs the payment and saves "issue" or "declined".
 * Whatever stage remains is passed to the final send.
 */
package ro.dorsaren.micropos

// Sends a fiscal job, first running the card payment through the stage stored for the job.
fun sendCheckout(
    store: Store,
    cardWindow: CardCheckoutWindow,
    job: Dispatch,
    port: Int,
    token: String,
): FiscalResult {
    val stage = store.cardStage(job.id)
    if (stage.isEmpty()) return FiscalNet.send(port, token, job.commands)
    // The card mode is only fetched for the two stages that read it.
    val mode = if (stage == "detect" || stage == "authorize") FiscalNet.cardMode(port, token) else null
    var currentStage = if (stage == "detect") {
        val detected = requireNotNull(mode).let { if (it.automatic) "automatic" else "authorize" }
        store.saveCardStage(job.id, detected)
        detected
    } else stage
    // Sums the last field of each "P^2^" command: "P^2^a^1500" and "P^2^b^500" total 2000; a
    // non-numeric field makes toLong throw.
    val total = job.commands.filter { it.startsWith("P^2^") }.sumOf { it.substringAfterLast('^').toLong() }
    require(total > 0)
    if (currentStage == "automatic") {
        cardWindow.openFiscalNet(total, job.id)
    } else if (currentStage == "authorize") {
        val cardMode = requireNotNull(mode)
        if (cardMode.requiresForeground) cardWindow.openFiscalNet(total, job.id) else cardWindow.showBank(total)
        val authorization = FiscalNet.authorizeCard(port, token, job.commands)
        if (!authorization.approved) {
            // Only a decline is saved; other failures keep "authorize", so a retry requests
            // authorization again.
            if (authorization.declined) store.saveCardStage(job.id, "declined")
            return FiscalResult(false, authorization.message, notStarted = authorization.declined)
        }
        // The approved payment is stored as "issue" so a retry only issues the receipt.
        currentStage = "issue"
        store.saveCardStage(job.id, "issue")
        cardWindow.closeAfterApproval()
    }
    return FiscalNet.send(port, token, job.commands, currentStage)
}
