package cn.obvonex.fabric.inspection.data.model

/**
 * 「完成当前卷」请求：卷 id、期望的更新时间戳与要提交的草稿。
 */
data class CompleteInspectionRollRequest(
    val id: Long,
    val expectedUt: Long,
    val draft: UpdateInspectionRollRequest
)
