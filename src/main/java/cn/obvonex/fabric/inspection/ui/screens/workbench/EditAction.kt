/*
 * Applies one draft transformer to the draft captured at construction. It then saves the result
 * locally, shows it as changed, and clears the UI's saved and error fields.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope
import kotlinx.coroutines.flow.update

class EditAction(
    private val change: suspend (InspectionScope, InspectionDraft) -> InspectionDraft,
    private val current: InspectionDraft,
    private val viewModel: WorkbenchViewModel,
) : suspend (InspectionScope) -> Unit {
    override suspend fun invoke(scope: InspectionScope) {
        // The transformer sees the snapshot passed in, not a fresh read of the draft.
        val next = change(scope, current)
        viewModel.repository.saveLocal(scope, next)
        viewModel.showDraft(next, true)
        viewModel._ui.update { it.copy(saved = null, error = null) }
    }
}
