/*
 * Adds one lazy-list row per quality task and renders each as a TaskCard. A tap opens the task by
 * id unless the shared UI state shows creating or loading.
 */
package cn.obvonex.fabric.inspection.ui.screens.tasks

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.obvonex.fabric.inspection.data.model.QualityTask

internal fun LazyListScope.tasksItems(
    items: List<QualityTask>,
    key: (QualityTask) -> Any,
    uiDelegate: State<TasksViewModel.UiState>,
    onOpenTask: (Long) -> Unit,
) {
    // Key and content type are looked up by index into the same items list, so keys must be unique
    // per task.
    items(
        count = items.size,
        key = TasksItemsKey(key, items),
        contentType = TasksItemsContentType(TasksItemsDefaultContentType, items),
    ) { index ->
        val task = items[index]
        // Taps are ignored while a task is being created or the list is loading.
        val onClick: () -> Unit = remember(uiDelegate, onOpenTask, task) {
            {
                // uiDelegate.value is read when the tap happens, not at composition, so the state
                // is always current.
                if (!uiDelegate.value.creating && !uiDelegate.value.loading) onOpenTask(task.id)
            }
        }
        TaskCard(task, onClick)
    }
}
