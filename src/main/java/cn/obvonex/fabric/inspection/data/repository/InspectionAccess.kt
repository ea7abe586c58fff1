package cn.obvonex.fabric.inspection.data.repository

/**
 * Inspection 模块访问判定的结构化结果。
 */
data class InspectionAccess(
    val moduleOpened: Boolean,
    val hasPermission: Boolean,
    val isOwner: Boolean,
)
