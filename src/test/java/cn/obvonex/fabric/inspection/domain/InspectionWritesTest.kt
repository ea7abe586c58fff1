/*
 * Tests InspectionWrites.submit for a roll draft, using a fake Server that applies updates in
 * memory and counts them, and a journal kept in a map. A journal draft marked pending "save"
 * stands for a save whose outcome was never learned. The tests check that such a save is resent
 * only if unchanged, is skipped when the server already holds its result, and that a read-back
 * which differs from the reply keeps the draft. The helper applied() builds the roll the server
 * holds after an update, with ut one higher.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.local.InspectionJournal
import cn.obvonex.fabric.inspection.data.local.JournalStorage
import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.CompleteInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.DefectRecordReq
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.UpdateInspectionRollRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** InspectionWrites.submit against a server that applies updates; no network, no Android. */
class InspectionWritesTest {
    private val scope = InspectionScope(7, 3)
    /**
     * Starts at ut 100, so one applied update gives 101, the value the already-applied test
     * expects.
     */
    private val base = InspectionRoll(id = 5, qualityTaskId = 2, rollNumber = 1, status = "pending", ut = 100, defects = emptyList())
    /**
     * Gives the draft a length of 50 m and one defect, so it differs from the base roll and a save
     * has something to change.
     */
    private val draft = InspectionDraft.from(scope, base).let {
        it.copy(body = it.body.copy(lengthM = 50.0, defects = listOf(DefectRecordReq("W01", "断经", 1.0, 10.0, 2, timestamp = 1))))
    }
    private val store = mutableMapOf<String, String>()
    private val journal = InspectionJournal(object : JournalStorage {
        override fun read(key: String) = store[key]
        override fun write(key: String, value: String?) { if (value == null) store.remove(key) else store[key] = value }
    })
    private val api = Server(base)
    private val writes = InspectionWrites(api, journal, { scope }, true)

    private fun submit(d: InspectionDraft = draft) = runBlocking { writes.submit(scope, d, false) }
    /**
     * The draft the journal still holds for task 2, roll 5; null means submit cleared it.
     */
    private fun kept() = journal.draft(scope, 2, 5)

    @Test
    fun aPendingSaveIsRetriedOnlyUnchanged() {
        journal.save(scope, draft.copy(pending = "save"))
        // A pending save may only be retried with the same content; a length of 60 instead of 50
        // is refused before anything is sent, as updates staying 0 shows.
        assertThrows(IllegalStateException::class.java) { submit(draft.copy(body = draft.body.copy(lengthM = 60.0))) }
        assertEquals(0, api.updates)
        // The unchanged draft is sent exactly once, and success clears the journal entry.
        assertEquals(50.0, submit().lengthM, 0.0)
        assertEquals(1, api.updates)
        assertNull(kept())
    }

    @Test
    fun aPendingSaveTheServerAlreadyAppliedIsNotSentAgain() {
        journal.save(scope, draft.copy(pending = "save"))
        // The server already holds the draft's result at ut 101, so submit returns it without
        // calling update.
        api.server = applied(base, draft.body)
        assertEquals(101L, submit().ut)
        assertEquals(0, api.updates)
        assertNull(kept())
    }

    @Test
    fun aReadBackThatDiffersKeepsTheDraft() {
        // After the update the server moves to ut 102 while the reply says 101, so the read-back
        // differs and submit throws InspectionConflict, keeping the draft marked "save".
        api.drift = 1
        val e = assertThrows(InspectionConflict::class.java) { submit() }
        assertTrue(e.message!!.startsWith("读回结果与本次保存不一致"))
        assertEquals("save", kept()?.pending)
    }

    /** Applies updates; `drift` moves the stored roll on after the reply, as a concurrent edit would. */
    private class Server(var server: InspectionRoll) : InspectionWriteApi {
        /**
         * Number of update calls, used to prove that a save was or was not sent.
         */
        var updates = 0
        var drift = 0L
        override suspend fun roll(scope: InspectionScope, id: Long) = server
        /**
         * Replies with the applied roll but stores it with ut raised by drift; with drift 0 the
         * reply and the stored roll match.
         */
        override suspend fun update(scope: InspectionScope, body: UpdateInspectionRollRequest): InspectionRoll {
            updates++
            return applied(server, body).also { server = it.copy(ut = it.ut!! + drift) }
        }
        override suspend fun task(scope: InspectionScope, id: Long) = TODO()
        override suspend fun addTask(scope: InspectionScope, key: String, body: AddQualityTaskRequest) = TODO()
        override suspend fun addRoll(scope: InspectionScope, key: String, body: AddInspectionRollRequest) = TODO()
        override suspend fun complete(scope: InspectionScope, body: CompleteInspectionRollRequest) = TODO()
    }
}

/**
 * Expects lengthM, weightKg, width and defects in the request (the !! throw otherwise) and raises
 * ut by one, e.g. 100 to 101.
 */
private fun applied(r: InspectionRoll, b: UpdateInspectionRollRequest) = r.copy(
    lengthM = b.lengthM!!, weightKg = b.weightKg!!, width = b.width!!, remark = b.remark,
    defects = b.defects!!.map { it.toRecord() }, ut = r.ut!! + 1,
)
