/*
 * Exercises MicroPosCommandStore directly on the test application. Commands are added per session
 * and keyed by their JSON "id". Phases and results are set on rows read back from rows, and
 * hasPending reports per session whether rows remain. Each test opens its own store with use, so
 * it is closed afterwards.
 */
package ro.dorsaren.micropos

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The cloud command store as MicroPosRemoteCommands and MicroPosCommandPump use it. */
@RunWith(RobolectricTestRunner::class)
class MicroPosCommandStoreTest {
    private fun command(id: String, kind: String = "RestartMicroPos") =
        JSONObject().put("id", id).put("command", JSONObject().put("kind", kind))

    private fun store() = MicroPosCommandStore(RuntimeEnvironment.getApplication())

    @Test
    fun aResentCommandKeepsThePhaseItReached() = store().use { store ->
        store.add("s1", command("c1"))
        store.phase(store.rows("s1").single(), "Started")
        // Adding the same id again changes nothing: the row keeps both its reached phase and its
        // first payload.
        store.add("s1", command("c1", "CloseMicroPos"))
        val row = store.rows("s1").single()
        assertEquals("Started", row.phase)
        assertEquals("RestartMicroPos", row.payload.getJSONObject("command").getString("kind"))
    }

    @Test
    fun rowsListsOnlyUnacknowledgedRowsOldestFirstPerSession() = store().use { store ->
        listOf("c3", "a1", "b2", "d4").forEach { store.add("s1", command(it)) }
        store.add("s2", command("x9"))
        store.phase(store.rows("s1").first { it.id == "a1" }, "Acknowledged")
        // Storing a result moves the row to "Finished", and it stays listed until it is
        // acknowledged.
        store.result(store.rows("s1").first { it.id == "d4" }, JSONObject().put("success", true))
        assertEquals(listOf("c3", "b2", "d4"), store.rows("s1").map { it.id })
        assertEquals("Finished", store.rows("s1").last().phase)
        assertEquals(listOf("x9"), store.rows("s2").map { it.id })
    }

    @Test
    fun hasPendingIsTrueUntilEveryRowOfTheSessionIsAcknowledged() = store().use { store ->
        assertFalse(store.hasPending("s1"))
        store.add("s1", command("c1"))
        store.add("s1", command("c2"))
        assertTrue(store.hasPending("s1"))
        // A session with no rows has nothing pending.
        assertFalse(store.hasPending("s2"))
        store.rows("s1").forEach { store.phase(it, "Acknowledged") }
        // Pending clears only once every row in the session is Acknowledged.
        assertFalse(store.hasPending("s1"))
    }
}
