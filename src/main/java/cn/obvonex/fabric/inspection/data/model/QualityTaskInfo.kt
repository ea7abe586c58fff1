package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 质检品名详情
 */
data class QualityTaskInfo(
    @SerializedName("task") val task: QualityTask = QualityTask()
)
