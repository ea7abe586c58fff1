/*
 * Binds a row index to the remove callback, and separately removes one defect from an
 * InspectionDraft.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope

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

/**
 * Drops the defect at index and removes its timestamp from localPhotos, so index 1 of [a, b, c]
 * leaves [a, c]. A null defect list counts as empty, and an index outside the list returns st
 * unchanged.
 */
class DeleteDefectAction(private val index: Int) : suspend (InspectionScope, InspectionDraft) -> InspectionDraft {
    override suspend fun invoke(scope: InspectionScope, st: InspectionDraft): InspectionDraft {
        val list = st.body.defects.orEmpty()
        val removed = list.getOrNull(index) ?: return st
        return st.copy(
            body = st.body.copy(defects = list.filterIndexed { i, _ -> i != index }),
            localPhotos = st.localPhotos - removed.timestamp,
        )
    }
}
