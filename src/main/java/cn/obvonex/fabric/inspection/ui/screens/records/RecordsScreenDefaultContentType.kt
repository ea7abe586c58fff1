package cn.obvonex.fabric.inspection.ui.screens.records

// Default content type for the task list: every item maps to null.
internal object RecordsScreenDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item places all task cards under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
