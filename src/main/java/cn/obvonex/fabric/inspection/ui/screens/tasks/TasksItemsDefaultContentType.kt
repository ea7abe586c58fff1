package cn.obvonex.fabric.inspection.ui.screens.tasks

import cn.obvonex.fabric.inspection.data.model.QualityTask

/**
 * Default content type: every task maps to null.
 */
internal object TasksItemsDefaultContentType : (QualityTask) -> Any? {
    /**
     * All cards share one content type, so their compositions can be reused.
     */
    override operator fun invoke(task: QualityTask): Any? = null
}
