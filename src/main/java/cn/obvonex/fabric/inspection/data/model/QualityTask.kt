/*
 * Holds one fabric quality-inspection task as read from JSON under the keys in its SerializedName
 * annotations, and turns its raw codes and counts into display values. Status and
 * acceptance-standard codes map to Chinese labels. The standard mapping lives in the companion so
 * the same text is used with or without a task instance. Progress is derived from roll counts.
 */
package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor.
 * Planned and inspected amounts are kept both as roll counts and as quantities in unit, which
 * defaults to meters. The per-grade and scrapped roll counts are stored separately and are not
 * checked against inspectedRolls.
 */
data class QualityTask(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("sn") val sn: String = "",
    @SerializedName("sourceType") val sourceType: String = "",
    @SerializedName("salesOrderSn") val salesOrderSn: String = "",
    @SerializedName("clientId") val clientId: Long = 0,
    @SerializedName("clientName") val clientName: String = "",
    @SerializedName("supplierId") val supplierId: Long = 0,
    @SerializedName("supplierName") val supplierName: String = "",
    @SerializedName("productId") val productId: Long = 0,
    @SerializedName("productCode") val productCode: String = "",
    @SerializedName("productName") val productName: String = "",
    @SerializedName("productType") val productType: String = "",
    @SerializedName("color") val color: String = "",
    @SerializedName("vatNumber") val vatNumber: String = "",
    @SerializedName("plannedRolls") val plannedRolls: Int = 0,
    @SerializedName("plannedQty") val plannedQty: Double = 0.0,
    @SerializedName("unit") val unit: String = "米",
    @SerializedName("inspectedRolls") val inspectedRolls: Int = 0,
    @SerializedName("inspectedQty") val inspectedQty: Double = 0.0,
    @SerializedName("gradeARolls") val gradeARolls: Int = 0,
    @SerializedName("gradeBRolls") val gradeBRolls: Int = 0,
    @SerializedName("gradeCRolls") val gradeCRolls: Int = 0,
    @SerializedName("scrappedRolls") val scrappedRolls: Int = 0,
    @SerializedName("standard") val standard: String = "four_point_aatcc",
    @SerializedName("levelAThreshold") val levelAThreshold: Int = 20,
    @SerializedName("levelBThreshold") val levelBThreshold: Int = 25,
    @SerializedName("standardRemark") val standardRemark: String = "",
    @SerializedName("status") val status: String = "", // pending / in_progress / completed / cancelled
    @SerializedName("assignedTo") val assignedTo: Long = 0,
    @SerializedName("assignedName") val assignedName: String = "",
    @SerializedName("remark") val remark: String = "",
    @SerializedName("ct") val ct: Long = 0,
    @SerializedName("ut") val ut: Long = 0
) {
    // Only the four known status codes get a label. Any other value, including the empty default,
    // is returned unchanged, so it still shows as its raw code.
    val statusLabel: String
        get() = when (status) {
            "pending" -> "待检"
            "in_progress" -> "检验中"
            "completed" -> "已完成"
            "cancelled" -> "已取消"
            else -> status
        }
    /** 验收标准中文标签 */
    val standardLabel: String
        get() = standardLabelOf(standard)
    // This is the fraction of planned rolls already inspected, clamped to 0..1. For example, 12 of
    // 40 gives 0.3, and 50 of 40 gives 1.0. When plannedRolls is zero or negative the result is 0,
    // which avoids dividing by zero.
    val progress: Float
        get() = if (plannedRolls > 0) (inspectedRolls.toFloat() / plannedRolls).coerceIn(0f, 1f) else 0f

    // standardLabelOf can be called with a bare standard code, without a task instance.
    companion object {
        /** 验收标准中文标签，未知标准按四分制显示 */
        fun standardLabelOf(standard: String): String = when (standard) {
            "four_point_aatcc" -> "美标四分制"
            "ten_point" -> "十分制"
            "four_point_eu" -> "欧标四分制"
            "four_point_jis" -> "日标四分制"
            "four_point_china" -> "国标四分制"
            "customer" -> "客户标准"
            else -> "四分制"
        }
    }
}
