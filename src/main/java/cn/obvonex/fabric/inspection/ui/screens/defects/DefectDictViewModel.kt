/*
 * Keeps the defect dictionary list plus loading and message state as read-only flows for the
 * screen. Save, delete and preset import each go through the repository in viewModelScope, set a
 * message, and on success call load() to refetch the whole list. clearMessage resets the message
 * to null, so a repeated identical text is still emitted as a change.
 */
package cn.obvonex.fabric.inspection.ui.screens.defects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.inspection.data.model.DefectDict
import cn.obvonex.fabric.inspection.data.model.DefectDictRequest
import cn.obvonex.fabric.inspection.data.repository.InspectionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.comparisons.compareBy

@HiltViewModel
class DefectDictViewModel @Inject constructor(
    private val repo: InspectionRepository,
) : ViewModel() {

    private val _items = MutableStateFlow<List<DefectDict>>(emptyList()); val items: StateFlow<List<DefectDict>> = _items.asStateFlow()
    private val _loading = MutableStateFlow(false); val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _message = MutableStateFlow<String?>(null); val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Fetches the list as soon as the view model is created.
     */
    init { load() }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            // Sorts by sort, then by code on ties, so sort 1/code B comes before sort 2/code A.
            repo.listDefects(null).onSuccess { list ->
                _items.value = list.sortedWith(compareBy<DefectDict> { it.sort }.thenBy { it.code })
            }.onFailure {
                _message.value = it.message ?: "加载失败"
            }
            // Reached after both success and failure, so the spinner always clears once this fetch
            // ends.
            _loading.value = false
        }
    }

    fun save(req: DefectDictRequest, onDone: () -> Unit) {
        viewModelScope.launch {
            // A request with an id updates and one without adds; map { } drops the add result so
            // both branches have the same Result type.
            val res = if (req.id != null) repo.updateDefect(req)
            else repo.addDefect(req).map { }
            res.onSuccess { _message.value = if (req.id == null) "已新增「${req.name}」" else "已保存"; onDone(); load() }
                .onFailure { _message.value = it.message ?: "保存失败" }
        }
    }

    fun delete(item: DefectDict) {
        viewModelScope.launch {
            repo.delDefect(item.id)
                .onSuccess { _message.value = "已删除「${item.name}」"; load() }
                .onFailure { _message.value = it.message ?: "删除失败" }
        }
    }

    fun importPreset(presetKey: String) {
        viewModelScope.launch {
            _loading.value = true
            repo.importPreset(presetKey)
                .onSuccess { res ->
                    _message.value = "导入完成：新增 ${res.added}，已存在跳过 ${res.skipped}"
                    // Loading stays true here until the launched load() finishes its fetch, so
                    // only the failure branch resets it directly.
                    load()
                }
                .onFailure { _message.value = it.message ?: "导入失败"; _loading.value = false }
        }
    }

    fun clearMessage() { _message.value = null }
}
