/*
 * Tests InspectionJournal over a JournalStorage backed by a plain map, where writing null removes
 * the key. Entries are kept per scope and name, such as "task". prepare hands back the recorded
 * attempt when the body is equal and throws when it differs. confirm and rejectNotCreated clear an
 * entry only when given the attempt that is actually recorded.
 */
package cn.obvonex.fabric.inspection.data.local

import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.domain.InspectionScope
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class InspectionJournalTest {
    private val store = mutableMapOf<String, String>()
    private val journal = InspectionJournal(object : JournalStorage {
        override fun read(key: String) = store[key]
        // Removing on null makes a cleared entry read back as absent, which the pending checks
        // below rely on.
        override fun write(key: String, value: String?) {
            if (value == null) store.remove(key) else store[key] = value
        }
    })
    private val scope = InspectionScope(12, 101)
    private val request = AddQualityTaskRequest(productName = "府绸", plannedRolls = 8)

    @Test
    fun prepareReusesAnIdenticalBodyAndRefusesAChangedOne() {
        val first = journal.prepare(scope, "task", request)
        // request.copy() is a new but equal object, so reuse depends on equal contents, not
        // identity.
        assertEquals(first, journal.prepare(scope, "task", request.copy()))
        // A changed body under the same scope and name throws and leaves the first attempt in
        // place.
        assertThrows(IllegalStateException::class.java) { journal.prepare(scope, "task", request.copy(plannedRolls = 9)) }
        assertEquals(first, journal.pending(scope, "task"))
        // A scope that differs only in its first value sees nothing, so entries never leak between
        // scopes.
        assertNull(journal.pending(InspectionScope(13, 101), "task"))
    }

    @Test
    fun confirmAndRejectNotCreatedClearOnlyTheRecordedAttempt() {
        val first = journal.prepare(scope, "task", request)
        // A key that was never recorded is refused, and the entry stays pending.
        assertThrows(IllegalStateException::class.java) { journal.confirm(scope, "task", UUID.randomUUID().toString()) }
        journal.confirm(scope, "task", first.key)
        assertNull(journal.pending(scope, "task"))

        val second = journal.prepare(scope, "task", request)
        // After a confirm, a new prepare starts a fresh attempt with a new key.
        assertNotEquals(first.key, second.key)
        journal.put(scope, "task", second.copy(serverId = 7))
        // Once the recorded entry carries a server id, rejecting is refused both with the stale
        // attempt and with the matching one, since the server did create it.
        assertThrows(IllegalStateException::class.java) { journal.rejectNotCreated(scope, "task", second) }
        assertThrows(IllegalStateException::class.java) { journal.rejectNotCreated(scope, "task", second.copy(serverId = 7)) }
        journal.put(scope, "task", second)
        // Only with the recorded entry back to having no server id does rejecting the same attempt
        // clear it.
        journal.rejectNotCreated(scope, "task", second)
        assertNull(journal.pending(scope, "task"))
    }
}
