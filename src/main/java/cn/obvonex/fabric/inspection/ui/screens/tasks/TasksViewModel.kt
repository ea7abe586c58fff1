/*
 * Keeps a quality-task list screen and its new-task form in one StateFlow of UiState, loaded for
 * the enterprise scope that the repository reports. refresh and createTask each start a coroutine,
 * and the loading and creating flags keep them from overlapping. Both check the scope again after
 * their remote calls, so results that arrive after the enterprise changed are dropped. A
 * successful creation clears the pending request and reloads the list. A failed one reads the
 * locally kept pending request back and keeps the request for correction only on
 * CreationNotCreated.
 */
package cn.obvonex.fabric.inspection.ui.screens.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.remote.CreationNotCreated
import cn.obvonex.fabric.inspection.data.repository.InspectionRepository
import cn.obvonex.fabric.inspection.domain.InspectionScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TasksViewModel @Inject constructor(
    private val repository: InspectionRepository
) : ViewModel() {

    data class UiState(
        val loading: Boolean = false,
        val tasks: List<QualityTask> = emptyList(),
        val error: String? = null,
        val filter: String = "",
        val showNewTask: Boolean = false,
        val creating: Boolean = false,
        val createError: String? = null,
        // A locally kept request whose creation result is not yet confirmed.
        val pending: AddQualityTaskRequest? = null,
        // A request known not to have been created, offered for correction.
        val correctable: AddQualityTaskRequest? = null
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    // The enterprise scope the current state was loaded for.
    private var scope: InspectionScope? = null

    init { refresh() }

    fun setFilter(status: String) {
        val s = _ui.value
        // Ignored while a load or creation runs, and when the filter is unchanged, so no duplicate
        // load starts.
        if (s.loading || s.creating || status == s.filter) return
        _ui.update { it.copy(filter = status) }
        refresh()
    }

    fun refresh() {
        val s0 = _ui.value
        // Only one load runs at a time; a call made during a creation is dropped, not queued.
        if (s0.loading || s0.creating) return
        _ui.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val s = repository.scope()
                // On a scope change the old list, form and pending request belong to another
                // enterprise, so they are cleared before the new load.
                if (s != scope) {
                    _ui.update { it.copy(
                        tasks = emptyList(),
                        showNewTask = false,
                        pending = null
                    ) }
                }
                scope = s
                val pending = repository.pendingTask(s)
                _ui.update { it.copy(pending = pending) }
                // A blank filter, the default, is sent as null, so tasks of every status are
                // listed.
                val status = _ui.value.filter.ifBlank { null }
                val tasks = repository.listTasks(
                    status = status,
                    pageSize = 100
                ).getOrThrow()
                // If the enterprise changed during the request, the list is discarded and this
                // message becomes the screen error.
                check(repository.isCurrent(s)) { "企业已变化，请重新进入" }
                _ui.update { it.copy(tasks = tasks) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure, including a failed Result rethrown by getOrThrow, shows its message
                // and empties the list.
                _ui.update { it.copy(error = e.message, tasks = emptyList()) }
            } finally {
                _ui.update { it.copy(loading = false) }
            }
        }
    }

    fun openNewTask() {
        val s = _ui.value
        // The form opens only after a scope has been loaded and while no creation result is still
        // unconfirmed.
        if (!s.loading && !s.creating && s.pending == null && scope != null) {
            _ui.update {
                it.copy(
                    showNewTask = true,
                    createError = null,
                    correctable = null
                )
            }
        }
    }

    fun closeNewTask() {
        // The form can't be closed while a creation runs.
        if (!_ui.value.creating) _ui.update { it.copy(showNewTask = false) }
    }

    /**
     * Resends the kept pending request, and does nothing when there is none.
     */
    fun retryCreation() {
        _ui.value.pending?.let { createTask(it) }
    }

    fun createTask(request: AddQualityTaskRequest) {
        // Creation is dropped until a scope has been loaded.
        val s = scope ?: return
        val st = _ui.value
        if (st.creating || st.loading) return
        _ui.update { it.copy(creating = true, createError = null) }
        viewModelScope.launch {
            // refresh returns early while creating is true, so the reload waits until finally has
            // cleared that flag.
            var reloadAfterFinally = false
            try {
                repository.createTask(s, request)
                check(repository.isCurrent(s)) { "企业已变化，请重新进入" }
                reloadAfterFinally = true
                _ui.update {
                    it.copy(showNewTask = false, pending = null)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure after the enterprise changed resets the whole state and forgets scope,
                // so the form can't reopen until a refresh loads a scope again.
                if (!repository.isCurrent(s)) {
                    _ui.value = UiState(error = "企业已变化，请刷新后重新进入")
                    scope = null
                    return@launch
                }
                // A failed read of the pending request counts as none, and then the form stays
                // open with the error.
                val pending = runCatching { repository.pendingTask(s) }.getOrNull()
                _ui.update {
                    it.copy(
                        pending = pending,
                        // Only a request known not to have been created is
                        // kept for correction.
                        correctable = if (e is CreationNotCreated) request
                            else it.correctable,
                        showNewTask = pending == null,
                        createError = e.message ?: "创建结果待确认，请保留本机请求"
                    )
                }
            } finally {
                _ui.update { it.copy(creating = false) }
            }
            if (reloadAfterFinally) refresh()
        }
    }
}
