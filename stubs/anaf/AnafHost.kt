// Stand-in for the ANAF VAT register (webservicesp.anaf.ro, PlatitorTvaRest v9) that the company page
// asks: each code the app posts is looked up in a small table of companies held here; unknown codes
// are listed under notFound, and `unavailable` answers 503 as while the service is down.
package ro.dorsaren.micropos.stubs

import org.json.JSONArray
import org.json.JSONObject

object AnafHost {
    const val HOST = "webservicesp.anaf.ro"
    const val PATH = "/api/PlatitorTvaRest/v9/tva"

    data class Company(val cui: Long, val name: String, val address: String, val vatPayer: Boolean)

    val companies = listOf(
        Company(14399840, "DANTE INTERNATIONAL SA", "MUNICIPIUL BUCUREŞTI, SECTOR 6, ŞOS. VIRTUŢII NR.148", true),
        Company(3891750, "COOPERATIVA MEŞTEŞUGĂREASCĂ ARTA", "JUD. BRAŞOV, MUN. BRAŞOV, STR. LUNGĂ NR.12", false),
    )

    /** The service is down: every request gets 503. */
    @Volatile var unavailable = false

    /** Codes asked so far, oldest first. */
    val asked: MutableList<Long> = java.util.concurrent.CopyOnWriteArrayList()

    fun start() {
        unavailable = false
        asked.clear()
        HttpsHost.route(HOST, ::answer)
        HttpsHost.start()
    }

    private fun answer(request: Request): Response {
        if (unavailable) return Response.text("Serviciul nu este disponibil.", 503)
        if (request.method != "POST" || request.path != PATH) return Response.text("Not found", 404)
        val found = JSONArray()
        val notFound = JSONArray()
        val queries = JSONArray(request.text)
        for (i in 0 until queries.length()) {
            val query = queries.getJSONObject(i)
            val cui = query.getLong("cui")
            asked += cui
            val company = companies.firstOrNull { it.cui == cui }
            if (company == null) { notFound.put(cui); continue }
            found.put(JSONObject()
                .put("date_generale", JSONObject().put("cui", cui).put("data", query.getString("data"))
                    .put("denumire", company.name).put("adresa", company.address))
                .put("inregistrare_scop_Tva", JSONObject().put("scpTVA", company.vatPayer)))
        }
        return Response.json(JSONObject().put("cod", 200).put("message", "SUCCESS")
            .put("found", found).put("notFound", notFound).toString())
    }
}
