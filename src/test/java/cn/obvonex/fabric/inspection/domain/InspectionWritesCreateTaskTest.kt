/*
 * Tests InspectionWrites.createTask against a journal kept in a map and a fake write API whose
 * answers come from swappable lambdas and which records every idempotency key it receives. Each
 * test calls create() several times and reassigns answer or readBack between calls, so the order
 * of steps matters: the journal entry one call leaves decides whether the next call is sent,
 * resent under the same key, or refused. The checks count the recorded keys, compare them, and
 * look for a pending "task" entry.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.local.InspectionJournal
import cn.obvonex.fabric.inspection.data.local.JournalStorage
import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.CompleteInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.model.UpdateInspectionRollRequest
import cn.obvonex.fabric.inspection.data.remote.CreationNotCreated
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class InspectionWritesCreateTaskTest {
    private val scope = InspectionScope(12, 101)
    /**
     * Backs the journal; writing null removes the key, so a cleared entry reads back as absent and
     * store.clear() wipes every journal entry at once.
     */
    private val store = mutableMapOf<String, String>()
    private val journal = InspectionJournal(object : JournalStorage {
        override fun read(key: String) = store[key]
        override fun write(key: String, value: String?) {
            if (value == null) store.remove(key) else store[key] = value
        }
    })
    /**
     * Every key addTask received, oldest first; equal keys mean a request was resent, different
     * keys mean a fresh one.
     */
    private val keys = mutableListOf<String>()
    /**
     * Decides what addTask returns or throws; tests reassign it to stage not-created,
     * network-failure and unusable answers.
     */
    private var answer: () -> QualityTask = { QualityTask(id = 7, sn = "QT7", ut = 1) }
    /**
     * Answers the read by id; the second test makes it throw to leave an answer that was received
     * but never read back.
     */
    private var readBack: (Long) -> QualityTask = { QualityTask(id = it, sn = "QT$it", ut = 2) }
    private val api = object : InspectionWriteApi {
        override suspend fun task(scope: InspectionScope, id: Long) = readBack(id)
        override suspend fun addTask(scope: InspectionScope, key: String, body: AddQualityTaskRequest): QualityTask {
            keys += key
            return answer()
        }
        override suspend fun roll(scope: InspectionScope, id: Long) = TODO()
        override suspend fun addRoll(scope: InspectionScope, key: String, body: AddInspectionRollRequest) = TODO()
        override suspend fun update(scope: InspectionScope, body: UpdateInspectionRollRequest) = TODO()
        override suspend fun complete(scope: InspectionScope, body: CompleteInspectionRollRequest) = TODO()
    }
    private val writes = InspectionWrites(api, journal, { scope }, true)
    private val request = AddQualityTaskRequest(productName = "府绸")

    private fun create(r: AddQualityTaskRequest = request) = runBlocking { writes.createTask(scope, r) }

    /**
     * The journal's "task" entry for this scope; null means nothing is waiting to be confirmed.
     */
    private fun pending() = journal.pending(scope, "task")

    @Test
    fun notCreatedFreesTheRequestWhileAnUnknownOutcomeKeepsItsKey() {
        // The invalid threshold is rejected before addTask runs, so no key is recorded; this is
        // why keys ends at 3 although create is called five times.
        assertThrows(IllegalArgumentException::class.java) { create(request.copy(levelAThreshold = 30)) }
        answer = { throw CreationNotCreated("品名过长") }
        assertThrows(CreationNotCreated::class.java) { create() }
        // A confirmed not_created clears the entry, so the next, corrected request goes out under
        // a new key (keys[0] differs from keys[1]).
        assertNull(pending())

        val corrected = request.copy(productName = "绸缎")
        answer = { throw IOException("断网") }
        assertThrows(IOException::class.java) { create(corrected) }
        // While the corrected request's outcome is unknown, a different request is refused without
        // being sent.
        assertThrows(IllegalStateException::class.java) { create() }
        answer = { QualityTask(id = 7, sn = "QT7", ut = 1) }
        // The same corrected request is resent under its first key (keys[1] equals keys[2]), and
        // success clears the entry.
        assertEquals(7L, create(corrected).id)
        assertEquals(3, keys.size)
        assertNotEquals(keys[0], keys[1])
        assertEquals(keys[1], keys[2])
        assertNull(pending())
    }

    @Test
    fun anUnusableOrUnreadAnswerIsNeverSentAgain() {
        // An id of 0 makes the reply unusable; the outcome then counts as unknown, so the next
        // create is refused with the checked message and keys stays at 1.
        answer = { QualityTask(id = 0) }
        assertThrows(InspectionContractError::class.java) { create() }
        val refused = assertThrows(IllegalStateException::class.java) { create() }
        assertEquals("创建结果未知，请先人工核对，禁止再次新建", refused.message)
        assertEquals(1, keys.size)

        // Empties the journal so that the second half starts without the unknown entry left by the
        // first.
        store.clear()
        answer = { QualityTask(id = 8, sn = "QT8", ut = 1) }
        readBack = { throw IOException("断网") }
        // The task was created (id 8) but could not be read back; the retry below completes with a
        // read by that id and sends no second addTask, so keys counts only two sends.
        assertThrows(IOException::class.java) { create() }
        readBack = { QualityTask(id = it, sn = "QT$it", ut = 2) }
        assertEquals(8L, create().id)
        assertEquals(2, keys.size)
        assertNull(pending())
    }
}
