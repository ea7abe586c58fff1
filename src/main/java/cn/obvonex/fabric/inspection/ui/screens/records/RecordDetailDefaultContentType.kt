package cn.obvonex.fabric.inspection.ui.screens.records

// Default content type for the roll list: every item maps to null.
internal object RecordDetailDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item places all rows under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
