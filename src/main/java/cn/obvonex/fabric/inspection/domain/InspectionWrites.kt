/*
 * Serializes inspection writes and guards each one against a change of login or enterprise scope.
 * Every public write runs inside exclusive, which needs candidateEnabled, a free mutex and a scope
 * equal to currentScope. Roll edits live in the journal as drafts. submit first freezes a draft
 * with a pending operation and then calls the server, so a retry after an unknown outcome can tell
 * from ut and status whether the write already landed. createRoll and createTask keep a journal
 * attempt, store the server id as soon as it is known, and confirm the attempt only after reading
 * the record back.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.local.InspectionJournal
import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.CompleteInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.remote.CreationNotCreated

import com.google.gson.Gson

import kotlinx.coroutines.sync.Mutex

class InspectionWrites(
    private val api: InspectionWriteApi,
    val journal: InspectionJournal,
    private val currentScope: suspend () -> InspectionScope,
    private val candidateEnabled: Boolean,
) {
    /**
     * Taken with tryLock, so a second write fails at once instead of queuing. The mutex is not
     * reentrant, so an action must not call another exclusive method.
     */
    private val lock = Mutex()
    /**
     * Rebuilds create requests from the body stored in the journal. A retry therefore sends the
     * first attempt's body, not the request just passed in.
     */
    private val gson = Gson()

    /**
     * Called after every suspending server call, so a scope change during the wait stops the work
     * before the journal is touched.
     */
    suspend fun checkScope(scope: InspectionScope) {
        scope.requireValid()
        check(currentScope() == scope) { "登录或企业已变化，操作已停止；旧企业草稿不会带入当前企业" }
    }

    // Runs one write at a time and checks the scope before and after the action.
    suspend fun <T> exclusive(
        scope: InspectionScope,
        action: suspend () -> T,
    ): T {
        check(candidateEnabled) { "此写入功能仅在配套后端的独立候选包中启用" }
        check(lock.tryLock()) { "正在处理上一项操作，请勿重复点击" }
        try {
            checkScope(scope)
            return action().also { checkScope(scope) }
        } finally {
            // Runs on success and on every exception, including a failed scope check.
            lock.unlock()
        }
    }

    suspend fun saveLocal(scope: InspectionScope, draft: InspectionDraft) = exclusive(scope) {
        val existing = journal.draft(scope, draft.taskId, draft.base.id)
        // A frozen draft keeps its body unchanged, which lets the equality check in submit
        // recognize a retry.
        check(existing?.pending == null) { "上次提交结果待确认，暂不能更改本地草稿" }
        check(draft.pending == null) { "不能修改已冻结的请求" }
        journal.save(scope, draft)
    }

    suspend fun discardLocal(
        scope: InspectionScope,
        taskId: Long,
        rollId: Long,
    ): InspectionRoll = exclusive(scope) {
        // The local draft is cleared only after the server returns a valid roll for this task. The
        // caller gets that roll back to show the server's state.
        val current = api.roll(scope, rollId)
        checkScope(scope)
        if (!current.validServerRoll(taskId, rollId)) throw InspectionContractError()
        journal.clear(scope, taskId, rollId)
        current
    }

    suspend fun submit(
        scope: InspectionScope,
        draft: InspectionDraft,
        complete: Boolean,
    ): InspectionRoll = exclusive(scope) {
        draft.validate(scope)
        check(draft.localPhotos.isEmpty()) { "仍有未上传照片，草稿已保留，请先补传" }
        // baseUt is the roll version the draft was edited from. A null or non-positive value is
        // rejected.
        val baseUt = draft.base.ut?.takeIf { it > 0 } ?: throw InspectionContractError()
        // A null length counts as 0, so complete fails while a plain save still passes.
        require(!complete || (draft.body.lengthM ?: 0.0) > 0.0) { "完成前长度必须大于0米" }
        val operation = if (complete) "complete" else "save"
        val existing = journal.draft(scope, draft.taskId, draft.base.id)
        // A retry must repeat the same operation with the same body. Otherwise the draft is frozen
        // and saved before any network call, so a timeout leaves a record of what was sent.
        val current = if (existing?.pending != null) {
            check(existing.pending == operation && existing.body == draft.body) { "请先核对上次提交，不能更改请求后重试" }
            existing
        } else {
            draft.copy(pending = operation).also { journal.save(scope, it) }
        }

        val server = api.roll(scope, draft.base.id)
        checkScope(scope)
        if (!server.validServerRoll(draft.taskId, draft.base.id)) throw InspectionContractError()
        if (server.status == "scrapped") throw InspectionConflict("此卷已作废，草稿已保留，不能提交或打印")

        // A pending request from an earlier attempt may already have been applied on the server.
        if (existing?.pending != null && current.draftMatchesRoll(server)) {
            // For example, a save with baseUt 5 and server ut 6 counts as already applied: the
            // journal is cleared and the server roll is returned. A complete counts only once
            // status is "completed".
            val advanced = if (complete) server.status == "completed" else server.ut!! > baseUt
            if (advanced) {
                server.validateCompleted(complete)
                journal.clear(scope, draft.taskId, draft.base.id)
                return@exclusive server
            }
        }
        // Otherwise the server must still be exactly at baseUt and not finished. The lambda throws
        // InspectionConflict itself instead of check's IllegalStateException.
        check(
            server.ut == baseUt && server.status !in setOf(
                "completed",
                "scrapped",
            ),
        ) { throw InspectionConflict() }

        val saved = if (complete) {
            api.complete(
                scope,
                CompleteInspectionRollRequest(
                    draft.base.id,
                    baseUt,
                    current.body,
                ),
            ).also { result ->
                checkScope(scope)
                // The top-level grade must equal the returned roll's grade. A null roll falls
                // through to the elvis below.
                if (result.grade != result.roll?.grade) throw InspectionContractError()
            }.roll
        } else {
            api.update(scope, current.body)
        } ?: throw InspectionContractError()
        checkScope(scope)
        // The write must keep the draft's values and raise ut past baseUt, for example from 5 to 6
        // or higher.
        if (!current.draftMatchesRoll(saved) || (saved.ut ?: 0) <= baseUt) throw InspectionContractError()
        saved.validateCompleted(complete)

        // On a mismatch the pending draft stays in the journal, so the next submit takes the
        // recovery path above.
        val verified = api.roll(scope, saved.id)
        checkScope(scope)
        if (
            !current.draftMatchesRoll(verified) ||
            verified.ut != saved.ut ||
            verified.status != saved.status ||
            verified.grade != saved.grade
        ) {
            throw InspectionConflict("读回结果与本次保存不一致，草稿已保留，请刷新核对")
        }
        verified.validateCompleted(complete)
        journal.clear(scope, draft.taskId, draft.base.id)
        verified
    }

    /**
     * Does nothing for a save. A complete must show status "completed", a positive length and one
     * of the four known grades.
     */
    private fun InspectionRoll.validateCompleted(complete: Boolean) {
        if (!complete) return
        if (status != "completed" || lengthM <= 0.0 || grade !in setOf("A", "B", "C", "scrap")) {
            throw InspectionContractError()
        }
    }

    suspend fun createRoll(scope: InspectionScope, request: AddInspectionRollRequest): InspectionRoll =
        exclusive(scope) {
            require(request.qualityTaskId > 0)
            require(
                request.rollNumber >= 0 &&
                    listOf(request.lengthM, request.weightKg, request.width).all {
                        it.isFinite() && it >= 0.0
                    },
            ) { "新卷测量必须为有效的非负数" }
            // One key per quality task, so each task has at most one roll creation tracked in the
            // journal.
            val key = "roll_${request.qualityTaskId}"
            var attempt = journal.prepare(scope, key, request)
            // An incompatible response with no id means the outcome is unknown, so a new create is
            // refused.
            check(!(attempt.incompatibleResponse && attempt.serverId == null)) { "创建返回不兼容且结果未知，请先人工核对，禁止再次新建" }
            if (attempt.serverId == null) {
                val created = try {
                    api.addRoll(scope, attempt.key, gson.fromJson(attempt.body, AddInspectionRollRequest::class.java))
                } catch (error: CreationNotCreated) {
                    checkScope(scope)
                    // The journal is told that nothing was created before the error is passed on.
                    journal.rejectNotCreated(scope, key, attempt)
                    throw error
                }
                checkScope(scope)
                if (created.id <= 0L) {
                    // Marking the attempt incompatible blocks any further create through the check
                    // at 155.
                    journal.put(scope, key, attempt.copy(incompatibleResponse = true))
                    throw InspectionContractError()
                }
                attempt = attempt.copy(serverId = created.id)
                // The id is persisted before validation, so a later call skips creation and only
                // reads the roll back.
                journal.put(scope, key, attempt)
                if (!created.validServerRoll(request.qualityTaskId, created.id)) throw InspectionContractError()
            }
            val saved = api.roll(scope, attempt.serverId!!)
            checkScope(scope)
            if (!saved.validServerRoll(request.qualityTaskId, attempt.serverId!!)) throw InspectionContractError()
            // The attempt is confirmed only after the read-back matches the task and id.
            journal.confirm(scope, key, attempt.key)
            saved
        }

    suspend fun createTask(scope: InspectionScope, request: AddQualityTaskRequest): QualityTask =
        exclusive(scope) {
            require(
                request.productName.isNotBlank() &&
                    request.plannedQty.isFinite() &&
                    request.plannedQty >= 0.0 &&
                    request.plannedRolls >= 0,
            )
            require(
                request.levelAThreshold >= 0 &&
                    request.levelBThreshold >= request.levelAThreshold,
            ) { "评级阈值必须非负，且 A 不大于 B" }
            // A single fixed key allows only one task creation tracked per scope at a time.
            val key = "task"
            var attempt = journal.prepare(scope, key, request)
            check(!(attempt.incompatibleResponse && attempt.serverId == null)) { "创建结果未知，请先人工核对，禁止再次新建" }
            if (attempt.serverId == null) {
                val created = try {
                    api.addTask(scope, attempt.key, gson.fromJson(attempt.body, AddQualityTaskRequest::class.java))
                } catch (error: CreationNotCreated) {
                    checkScope(scope)
                    journal.rejectNotCreated(scope, key, attempt)
                    throw error
                }
                checkScope(scope)
                if (created.id <= 0L) {
                    journal.put(scope, key, attempt.copy(incompatibleResponse = true))
                    throw InspectionContractError()
                }
                attempt = attempt.copy(serverId = created.id)
                journal.put(scope, key, attempt)
                // Same persistence order as createRoll: the id is stored first, then the serial
                // number and version are checked.
                if (created.sn.isBlank() || created.ut <= 0) throw InspectionContractError()
            }
            val saved = api.task(scope, attempt.serverId!!)
            checkScope(scope)
            // The read-back must return the same id with a serial number and a positive version
            // before the attempt is confirmed.
            if (saved.id != attempt.serverId || saved.sn.isBlank() || saved.ut <= 0) throw InspectionContractError()
            journal.confirm(scope, key, attempt.key)
            saved
        }
}
