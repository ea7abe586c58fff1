package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 「完成当前卷」响应：等级与卷数据。
 */
data class CompleteRollResult(
    @SerializedName("grade")
    val grade: String = "",
    @SerializedName("roll")
    val roll: InspectionRoll? = null
)
