/*
 * Holds the records screen state: a task list from the repository and, for one opened task, its
 * rolls. All state lives in one UiState flow, changed only through copy in update. Startup reads
 * the company name and runs a first refresh at the same time, and neither waits for the other.
 * open and retryRolls mark rolls as loading and then call loadRolls, whose answer is applied only
 * while that task is still selected.
 */
package cn.obvonex.fabric.inspection.ui.screens.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.repository.InspectionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RecordsViewModel @Inject constructor(
    private val repository: InspectionRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val tasks: List<QualityTask> = emptyList(),
        val selected: QualityTask? = null,
        val rolls: List<InspectionRoll> = emptyList(),
        val loadingRolls: Boolean = false,
        val rollsError: String? = null,
        val companyName: String = ""
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            // first() takes only the stored value at that moment, so a later change of the company
            // name is not picked up.
            _ui.update { it.copy(companyName = userPreferences.companyName.first()) }
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // The old error is cleared, while tasks from an earlier load stay in place until the
            // new answer arrives.
            _ui.update { it.copy(loading = true, error = null) }
            // Only one page of up to 100 tasks is requested, and nothing here asks for more.
            repository.listTasks(pageSize = 100)
                .onSuccess { res -> _ui.update { it.copy(loading = false, tasks = res) } }
                .onFailure { e -> _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    fun open(task: QualityTask) {
        // Rolls are emptied so the previous task's rows never show under the newly opened task.
        _ui.update { it.copy(selected = task, rolls = emptyList(), loadingRolls = true, rollsError = null) }
        loadRolls(task)
    }

    fun retryRolls() {
        // With no task open, a retry does nothing.
        val t = _ui.value.selected ?: return
        _ui.update { it.copy(loadingRolls = true, rollsError = null) }
        loadRolls(t)
    }

    private fun loadRolls(task: QualityTask) {
        viewModelScope.launch {
            val result = repository.listRolls(task.id)
            // An answer that comes after another task was opened, or the detail was closed, is dropped.
            if (_ui.value.selected?.id != task.id) return@launch
            result
                .onSuccess { rolls ->
                    _ui.update {
                        it.copy(
                            loadingRolls = false,
                            rollsError = null,
                            rolls = rolls.sortedBy { r -> r.rollNumber }
                        )
                    }
                }
                .onFailure { e ->
                    _ui.update { it.copy(loadingRolls = false, rollsError = e.message ?: "明细加载失败") }
                }
        }
    }

    fun back() {
        // loadingRolls and rollsError are left as they are, since open resets them before the next
        // load; clearing selected also makes any pending answer be dropped.
        _ui.update { it.copy(selected = null, rolls = emptyList()) }
    }
}
