/*
 * Drives one quality task's inspection workbench through a single UiState flow. load resets the
 * state, stores the inspection scope and fills in the task, any unconfirmed roll creation, the
 * rolls, the defect dictionary and the inspectors. Every change to stored data goes through write,
 * which needs that scope and runs changes one at a time under a mutex. Label printing runs outside
 * that lock and is guarded by the printing flag.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.CompanyUser
import cn.obvonex.fabric.inspection.data.model.DefectDict
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.print.UsbLabelPrinter
import cn.obvonex.fabric.inspection.data.print.UsbPrinterTarget
import cn.obvonex.fabric.inspection.data.repository.InspectionRepository
import cn.obvonex.fabric.inspection.data.repository.uploadDraftPhotos
import cn.obvonex.fabric.inspection.domain.InspectionConflict
import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Roll statuses after which a draft opens read-only; open, submit and discard all check against
 * this set.
 */
private val FINISHED = setOf("completed", "scrapped")

@HiltViewModel
class WorkbenchViewModel @Inject constructor(
    val repository: InspectionRepository,
    val labelPrinter: UsbLabelPrinter,
) : ViewModel() {

    // One snapshot for the screen. loading covers load, and busy covers writes started with busy =
    // true. saved, conflict and printResult each hold the last message of their kind.
    data class UiState(
        val loading: Boolean = false,
        val busy: Boolean = false,
        val error: String? = null,
        val task: QualityTask? = null,
        val rolls: List<InspectionRoll> = emptyList(),
        val defects: List<DefectDict> = emptyList(),
        val inspectors: List<CompanyUser> = emptyList(),
        // A locally kept roll creation whose result is not yet confirmed.
        val pendingRoll: AddInspectionRollRequest? = null,
        val draft: InspectionDraft? = null,
        val editable: Boolean = false,
        val saved: String? = null,
        val conflict: String? = null,
        val printers: List<UsbPrinterTarget> = emptyList(),
        val selectedPrinter: UsbPrinterTarget? = null,
        val labelCopies: Int = 1,
        val printing: Boolean = false,
        val printResult: String? = null,
        val paperCheck: Boolean = false,
    )

    // Internal rather than private, so code in the module can update it; EditAction and
    // PrintLabelResult are handed this view model.
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    // Null until load's coroutine has fetched it; while it is null, write returns without running
    // anything.
    private var scope: InspectionScope? = null
    private var taskId = 0L
    // Writes run one at a time, so each edit starts from the draft the previous one showed.
    private val writes = Mutex()

    fun load(taskId: Long) {
        this.taskId = taskId
        // Cleared first, so writes issued before the new scope arrives are skipped rather than run
        // against the previous task's scope.
        scope = null
        // Replaces the whole state, which drops the previous task's draft, rolls and messages.
        _ui.value = UiState(loading = true)
        refreshPrinters()
        viewModelScope.launch {
            try {
                val s = repository.scope()
                scope = s
                val task = repository.taskInfo(taskId).getOrThrow().task
                val pending = repository.pendingRoll(s, taskId)
                _ui.update { it.copy(task = task, pendingRoll = pending) }
                // A failed roll list throws here and ends the load with an error, so the defect
                // and inspector steps below never run.
                loadRolls()
                // Launches its own coroutine, so loading can turn false before the dictionary
                // arrives, and a failure there sets error on its own.
                refreshDefects()
                // A failed inspector list is ignored, and the list stays empty.
                repository.listInspectors().onSuccess { list -> _ui.update { it.copy(inspectors = list) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.message ?: "加载失败") }
            } finally {
                _ui.update { it.copy(loading = false) }
            }
        }
    }

    // Throws on failure; submit and discard wrap the call and ignore that failure.
    private suspend fun loadRolls() {
        val rolls = repository.listRolls(taskId).getOrThrow()
        _ui.update { it.copy(rolls = rolls.sortedBy { r -> r.rollNumber }) }
    }

    fun refreshDefects() {
        viewModelScope.launch {
            repository.listDefects()
                .onSuccess { list -> _ui.update { it.copy(defects = list.sortedWith(RefreshComparator())) } }
                .onFailure { e -> _ui.update { it.copy(error = e.message ?: "疵点字典加载失败") } }
        }
    }

    fun importPreset(key: String) {
        viewModelScope.launch {
            // mapCatching turns a failed re-list into a failure too, so an error shows even when
            // the import itself succeeded.
            repository.importPreset(key).mapCatching { repository.listDefects().getOrThrow() }
                .onSuccess { list -> _ui.update { it.copy(defects = list.sortedWith(ImportPresetComparator()), error = null) } }
                .onFailure { e -> _ui.update { it.copy(error = e.message ?: "导入失败") } }
        }
    }

    // The scope is captured at call time. busy || it.busy keeps a flag that is already set, and
    // finally clears it only when this call set it, so edit, which passes false, never sets or
    // clears the busy indicator. An InspectionConflict goes to conflict instead of error, and
    // cancellation is rethrown so it is not reported as an error.
    private fun write(busy: Boolean, block: suspend (InspectionScope) -> Unit) {
        val s = scope ?: return
        viewModelScope.launch {
            writes.withLock {
                _ui.update { it.copy(busy = busy || it.busy, error = null) }
                try {
                    block(s)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: InspectionConflict) {
                    _ui.update { it.copy(conflict = e.message) }
                } catch (e: Exception) {
                    _ui.update { it.copy(error = e.message ?: "操作失败") }
                } finally {
                    if (busy) _ui.update { it.copy(busy = false) }
                }
            }
        }
    }

    fun createRoll(inspector: CompanyUser?) {
        // The request is built from the state at call time, before the write waits for the lock. A
        // new roll number follows the highest one present: rolls 1, 2 and 5 give 6, and no rolls
        // give 1. With no inspector, id 0 and an empty name are sent. A pending request keeps its
        // own inspector, whatever is passed in.
        val st = _ui.value
        // An unconfirmed creation is sent again unchanged, so it is never created twice.
        val request = st.pendingRoll ?: AddInspectionRollRequest(
            qualityTaskId = taskId,
            rollNumber = (st.rolls.maxOfOrNull { it.rollNumber } ?: 0) + 1,
            inspectorId = inspector?.userId ?: 0L,
            inspectorName = inspector?.name.orEmpty(),
        )
        write(true) { s ->
            try {
                val roll = repository.createRoll(s, request)
                _ui.update { it.copy(pendingRoll = null) }
                loadRolls()
                open(s, roll)
            } catch (e: Exception) {
                // Re-reads what the repository still holds as pending, and a failed read yields
                // null; the original exception is then rethrown so write reports it.
                val pending = runCatching { repository.pendingRoll(s, taskId) }.getOrNull()
                _ui.update { it.copy(pendingRoll = pending) }
                throw e
            }
        }
    }

    // Fetches the roll afresh rather than using the list entry.
    fun openRoll(roll: InspectionRoll) = write(true) { s -> open(s, repository.rollInfo(roll.id).getOrThrow()) }

    private suspend fun open(s: InspectionScope, roll: InspectionRoll) {
        // A locally kept draft takes precedence over the server roll.
        val draft = repository.localDraft(s, taskId, roll.id) ?: InspectionDraft.from(s, roll)
        // A draft frozen by an unconfirmed submit can only be submitted again or discarded.
        showDraft(draft, draft.pending == null && draft.base.status !in FINISHED)
        // Cleared after the draft is shown, so messages from the previously open roll do not carry
        // over.
        _ui.update { it.copy(saved = null, conflict = null, printResult = null) }
    }

    internal fun showDraft(draft: InspectionDraft, editable: Boolean) {
        _ui.update { it.copy(draft = draft, editable = editable) }
    }

    // Reads the draft inside the lock, after any earlier write has finished. It does nothing when
    // there is no draft or the draft is read-only; otherwise it hands the change, the draft and
    // this view model to EditAction.
    fun edit(change: suspend (InspectionScope, InspectionDraft) -> InspectionDraft) = write(false) { s ->
        val current = _ui.value.draft?.takeIf { _ui.value.editable } ?: return@write
        EditAction(change, current, this)(s)
    }

    fun retryPhotos() = write(true) { s ->
        val draft = _ui.value.draft ?: return@write
        showDraft(repository.uploadDraftPhotos(draft, s), _ui.value.editable)
    }

    fun submit(complete: Boolean) = write(true) { s ->
        val draft = _ui.value.draft ?: return@write
        // Old messages are cleared first, so only this attempt's outcome shows.
        _ui.update { it.copy(saved = null, conflict = null) }
        try {
            // Local photos are uploaded first; the submit refuses a draft that still has any.
            val roll = repository.submitDraft(s, repository.uploadDraftPhotos(draft, s), complete)
            // The draft is rebuilt from the roll the server returned; a completed or scrapped roll
            // opens read-only.
            showDraft(InspectionDraft.from(s, roll), roll.status !in FINISHED)
            _ui.update { it.copy(saved = if (complete) "已完成验布" else "已保存") }
            // A failed list refresh is ignored, because the submit has already succeeded.
            runCatching { loadRolls() }
        } catch (e: Exception) {
            // Shows the draft as the journal now holds it, including any pending request.
            runCatching { repository.localDraft(s, taskId, draft.base.id) }.getOrNull()?.let {
                showDraft(it, it.pending == null && it.base.status !in FINISHED)
            }
            // Rethrown so that write shows it as a conflict or an error.
            throw e
        }
    }

    fun discard() = write(true) { s ->
        val draft = _ui.value.draft ?: return@write
        val roll = repository.discardLocal(s, taskId, draft.base.id)
        showDraft(InspectionDraft.from(s, roll), roll.status !in FINISHED)
        _ui.update { it.copy(conflict = null, saved = "已丢弃本机草稿") }
        runCatching { loadRolls() }
    }

    // Runs synchronously on the caller's thread. A selected printer that is still listed stays
    // selected. Otherwise a printer is chosen only when exactly one is listed, so with two
    // printers and the selected one gone, none is selected.
    fun refreshPrinters() {
        val printers = labelPrinter.printers()
        _ui.update {
            it.copy(
                printers = printers,
                selectedPrinter = it.selectedPrinter?.takeIf { p -> p in printers } ?: printers.singleOrNull(),
                paperCheck = labelPrinter.needsPaperCheck(),
            )
        }
    }

    fun selectPrinter(printer: UsbPrinterTarget) = _ui.update { it.copy(selectedPrinter = printer) }

    fun setCopies(copies: Int) = _ui.update { it.copy(labelCopies = copies) }

    // Returns early when there is no draft or a print is already running. The snapshot st supplies
    // the copies count shown in the message, so changing the copies after the tap does not alter
    // that message.
    fun print() {
        val st = _ui.value
        val roll = st.draft?.base ?: return
        if (st.printing) return
        _ui.update { it.copy(printing = true, printResult = null) }
        viewModelScope.launch {
            // The label is rendered from the task and roll as the server holds them now.
            val result: Result<Unit> = try {
                val freshTask = repository.taskInfo(taskId).getOrThrow().task
                val fresh = repository.rollInfo(roll.id).getOrThrow()
                // The label work runs on the IO dispatcher and gets the fresh task and roll
                // together with the snapshot st.
                withContext(Dispatchers.IO) { PrintLabelResult(this@WorkbenchViewModel, freshTask, fresh, st)(this) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // printing is reset and paperCheck is re-read after both success and failure.
            _ui.update {
                it.copy(
                    printing = false,
                    paperCheck = labelPrinter.needsPaperCheck(),
                    printResult = result.fold({ "标签已发送到打印机（${st.labelCopies} 份）" }, { e -> e.message ?: "打印失败" }),
                )
            }
        }
    }
}
