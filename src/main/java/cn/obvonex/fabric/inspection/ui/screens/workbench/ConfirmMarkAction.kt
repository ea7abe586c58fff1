/*
 * Appends one defect record to an inspection draft. If an image URI is given, it also stores the
 * photo through the view model's repository and records the returned key under the record's
 * timestamp in the draft's local photos.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import android.net.Uri
import cn.obvonex.fabric.inspection.data.model.DefectDict
import cn.obvonex.fabric.inspection.data.model.DefectRecordReq
import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope

class ConfirmMarkAction(
    private val imageUri: Uri?,
    private val target: DefectDict,
    private val position: Double,
    private val lengthCm: Double,
    private val points: Int,
    private val side: String,
    private val remark: String,
    private val viewModel: WorkbenchViewModel,
) : suspend (InspectionScope, InspectionDraft) -> InspectionDraft {
    /**
     * Worked example: if the clock reads 1000 and the newest defect has timestamp 1000, the new
     * record gets 1001. With no defects, the clock value is used.
     */
    override suspend fun invoke(scope: InspectionScope, st: InspectionDraft): InspectionDraft {
        // Timestamps stay strictly increasing; they also key the local photos.
        val ts = maxOf(System.currentTimeMillis(), (st.body.defects?.maxOfOrNull { it.timestamp } ?: 0L) + 1)
        // The key stays null when there is no image, so the photo map is left as it is.
        val key = imageUri?.let { viewModel.repository.keepPhoto(scope, it) }
        val def = DefectRecordReq(target.code, target.name, position, lengthCm, points, side, remark = remark, timestamp = ts)
        return st.copy(
            body = st.body.copy(defects = st.body.defects.orEmpty() + def),
            localPhotos = if (key != null) st.localPhotos + (ts to key) else st.localPhotos,
        )
    }
}
