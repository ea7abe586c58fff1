package cn.obvonex.fabric.inspection.ui.screens.workbench

import android.net.Uri
import androidx.compose.runtime.Composer

/**
 * Captures every argument, so invoking it later re-runs workbenchLambda with the same values plus
 * whatever composer and flag the caller supplies at that time.
 */
class WorkbenchRecomposeLambda(
    private val ui: WorkbenchViewModel.UiState,
    private val uri: Uri,
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val thirdAction: () -> Unit,
    private val fourthAction: () -> Unit,
    private val sixArgAction: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val lastAction: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Any?> {
    override fun invoke(from: Composer, to: Int): Any? =
        workbenchLambda(
            ui,
            uri,
            firstAction,
            secondAction,
            thirdAction,
            fourthAction,
            sixArgAction,
            lastAction,
            changed,
            from,
            to
        )
}
