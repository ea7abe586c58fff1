/*
 * Draft transformer that replaces only the body's length with the given value. It returns a copy
 * and leaves every other draft field unchanged.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope

class SetLengthAction(private val v: Double) : suspend (InspectionScope, InspectionDraft) -> InspectionDraft {
    override suspend fun invoke(scope: InspectionScope, st: InspectionDraft): InspectionDraft =
        st.copy(body = st.body.copy(lengthM = v))
}
