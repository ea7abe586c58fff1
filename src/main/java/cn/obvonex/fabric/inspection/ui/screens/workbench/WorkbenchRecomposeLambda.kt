/*
 * Stores a UiState, a Uri, the photo, defect, confirm and cancel callbacks, and a changed value.
 * Each invoke passes all of them, with the given composer and flags, to workbenchLambda and
 * returns its result. The stored changed stays fixed, while flags comes from each call.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import android.net.Uri
import androidx.compose.runtime.Composer

class WorkbenchRecomposeLambda(
    private val ui: WorkbenchViewModel.UiState,
    private val uri: Uri,
    private val onTakePhoto: () -> Unit,
    private val onPickPhoto: () -> Unit,
    private val onClearPhoto: () -> Unit,
    private val onRefreshDefects: () -> Unit,
    private val onConfirm: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onCancel: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, flags: Int): Any? =
        workbenchLambda(
            ui,
            uri,
            onTakePhoto,
            onPickPhoto,
            onClearPhoto,
            onRefreshDefects,
            onConfirm,
            onCancel,
            changed,
            composer,
            flags
        )
}
