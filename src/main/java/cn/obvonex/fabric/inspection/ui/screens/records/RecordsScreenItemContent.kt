/*
 * Draws one row of a lazy task list. The item at the given index is cast to a quality task and
 * shown as a task card, and a click on the card opens that task through the view model.
 */
package cn.obvonex.fabric.inspection.ui.screens.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.ui.screens.tasks.TaskCard

internal class RecordsScreenItemContent(
    private val items: List<Any?>,
    private val viewModel: RecordsViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Any item that is not a task throws here.
        val task = items[index] as QualityTask

        // Click handler is rebuilt only when the view model or the task changes.
        val onOpen: Function0<Unit> =
            remember(viewModel, task) { OpenTaskAction(viewModel = viewModel, task = task) }

        TaskCard(task, onOpen)
    }
}
