/*
 * Turns a click on one quality task into a no-argument callback that passes the task to the view
 * model.
 */
package cn.obvonex.fabric.inspection.ui.screens.records

import cn.obvonex.fabric.inspection.data.model.QualityTask

internal class OpenTaskAction(
    private val viewModel: RecordsViewModel,
    private val task: QualityTask,
) : Function0<Unit> {
    override fun invoke() {
        this.openTask()
    }

    private fun openTask() {
        viewModel.open(task)
    }
}
