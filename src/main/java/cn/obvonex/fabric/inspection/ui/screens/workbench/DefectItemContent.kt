/*
 * Renders one entry of a lazy defect list. invoke passes the item scope, index, composer and
 * change flags to the composable content, which shows a DefectRow for items[index]. Editing
 * follows ui.editable, and the retry and remove callbacks are bound to that row's index.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember
import cn.obvonex.fabric.inspection.data.model.DefectRecord

class DefectItemContent(
    private val items: List<Any?>,
    private val ui: WorkbenchViewModel.UiState,
    private val onPreviewImage: (String) -> Unit,
    private val onRetryPhoto: (Int) -> Unit,
    private val onRemoveDefect: (Int) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Each entry of items must be a DefectRecord, or the cast throws. The remembered actions are
     * rebuilt only when the callback or index changes, so a row keeps the same handler objects
     * across recompositions.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val defect = items[index] as DefectRecord
        DefectRow(
            index = index,
            canEdit = ui.editable,
            defect = defect,
            onPreviewImage = onPreviewImage,
            onRetry = remember(onRetryPhoto, index) { RetryPhotoAction(onRetryPhoto, index) },
            onRemove = remember(onRemoveDefect, index) { RemoveDefectAction(onRemoveDefect, index) }
        )
    }

    // Runs the composable content with the caller's composer. The compiled content is a
    // ComposableLambda: a cast to a function type of arity other than 2 would be refused.
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        (content as ComposableLambda)(scope, index, composer, changed)
    }
}
