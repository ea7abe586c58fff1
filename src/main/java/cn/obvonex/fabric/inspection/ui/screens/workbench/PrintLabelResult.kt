/*
 * Renders a label bitmap for the given task and roll, then prints it through the view model's
 * label printer and returns the printer's result.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.print.LabelRenderer
import cn.obvonex.fabric.inspection.data.print.LabelSpec
import kotlinx.coroutines.CoroutineScope

class PrintLabelResult(
    private val viewModel: WorkbenchViewModel,
    private val freshTask: QualityTask,
    private val fresh: InspectionRoll,
    private val st: WorkbenchViewModel.UiState,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // The copy count from the UI state is used both in the spec and in the print call. The
        // selected printer comes from the same state snapshot.
        val spec = LabelSpec(copies = st.labelCopies)
        val bitmap = LabelRenderer.render(freshTask, fresh, spec)
        return viewModel.labelPrinter.printBitmap(bitmap, spec, copies = st.labelCopies, selected = st.selectedPrinter)
    }
}
