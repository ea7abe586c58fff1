package cn.obvonex.fabric.inspection.ui.screens.workbench

/**
 * Fixes the row index when built, so the row gets a callback that takes no arguments.
 */
internal class RemoveDefectAction(
    private val onRemoveDefect: (Int) -> Unit,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        onRemoveDefect(
            index
        )
    }
}
