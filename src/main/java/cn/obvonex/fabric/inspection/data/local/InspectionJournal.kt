/*
 * Persists inspection drafts and pending create requests as Gson JSON through a JournalStorage,
 * keyed by scope. Drafts are saved, cleared, and read back only after validation against the
 * scope, task and roll. A create request is first recorded by prepare with a fresh UUID key, and
 * is later removed by confirm or rejectNotCreated. Every public method is synchronized on the
 * journal, so read-check-write sequences never interleave.
 */
package cn.obvonex.fabric.inspection.data.local

import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope
import com.google.gson.Gson
import java.util.UUID

class InspectionJournal(
    private val storage: JournalStorage,
    private val gson: Gson = Gson(),
) {
    private fun draftKey(scope: InspectionScope, taskId: Long, rollId: Long): String {
        return "draft_${scope.storageKey}_${taskId}_$rollId"
    }

    private fun createKey(scope: InspectionScope, kind: String): String {
        return "create_${scope.storageKey}_$kind"
    }

    @Synchronized
    fun draft(scope: InspectionScope, taskId: Long, rollId: Long): InspectionDraft? {
        scope.requireValid()
        val content = storage.read(draftKey(scope, taskId, rollId)) ?: return null
        return content.let {
            val draft = gson.fromJson(it, InspectionDraft::class.java)
                ?: error("本机草稿损坏，请勿重新创建")
            draft.validate(scope)
            // Rejects a stored draft whose own task or roll id differs from the ids it was looked
            // up under.
            check(draft.taskId == taskId && draft.base.id == rollId) { "草稿归属不符" }
            draft
        }
    }

    @Synchronized
    fun save(scope: InspectionScope, value: InspectionDraft) {
        value.validate(scope)
        storage.write(draftKey(scope, value.taskId, value.base.id), gson.toJson(value))
    }

    @Synchronized
    fun clear(scope: InspectionScope, taskId: Long, rollId: Long) {
        scope.requireValid()
        storage.write(draftKey(scope, taskId, rollId), null)
    }

    @Synchronized
    fun pending(scope: InspectionScope, kind: String): PendingCreation? {
        scope.requireValid()
        val content = storage.read(createKey(scope, kind)) ?: return null
        return content.let {
            val pending = gson.fromJson(it, PendingCreation::class.java)
                ?: error("未决请求损坏，请先人工核对")
            // The key must parse as a UUID and the body must not be blank; otherwise the entry is
            // treated as corrupt and reading throws.
            runCatching { UUID.fromString(pending.key) }
                .getOrElse { error("未决请求损坏，禁止重新创建") }
            check(pending.body.isNotBlank()) { "未决请求损坏，禁止重新创建" }
            pending
        }
    }

    @Synchronized
    fun prepare(scope: InspectionScope, kind: String, body: Any): PendingCreation {
        val encoded = gson.toJson(body)
        // If an entry already exists with an identical encoded body, it is returned with its
        // original key. A different body throws, so the entry cannot be replaced until it is
        // confirmed or rejected.
        pending(scope, kind)?.let { existing ->
            check(existing.body == encoded) {
                "仍有上次创建待确认，请恢复原请求，不能更改内容后重试"
            }
            return existing
        }
        val created = PendingCreation(UUID.randomUUID().toString(), encoded)
        put(scope, kind, created)
        return created
    }

    @Synchronized
    fun put(scope: InspectionScope, kind: String, pending: PendingCreation) {
        scope.requireValid()
        storage.write(createKey(scope, kind), gson.toJson(pending))
    }

    @Synchronized
    fun confirm(scope: InspectionScope, kind: String, key: String) {
        val current = pending(scope, kind)
        // Removes the entry only if it still carries the caller's key. A missing entry fails too,
        // because null never equals the key.
        check(current?.key == key) { "创建请求已变化，请重新核对" }
        storage.write(createKey(scope, kind), null)
    }

    @Synchronized
    fun rejectNotCreated(scope: InspectionScope, kind: String, expected: PendingCreation) {
        // Clearing is allowed only when no server id was recorded and the stored entry equals the
        // expected one in every field.
        check(expected.serverId == null && pending(scope, kind) == expected) {
            "本机请求已变化，不能解除冻结"
        }
        storage.write(createKey(scope, kind), null)
    }
}
