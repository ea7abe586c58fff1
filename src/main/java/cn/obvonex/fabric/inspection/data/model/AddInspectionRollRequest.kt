package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 创建检验卷请求：qualityTaskId + 卷属性 + defects（缺陷列表）
 */
data class AddInspectionRollRequest(
    @SerializedName("qualityTaskId") val qualityTaskId: Long,
    @SerializedName("rollNumber") val rollNumber: Int = 0,
    @SerializedName("barcode") val barcode: String = "",
    @SerializedName("lengthM") val lengthM: Double = 0.0,
    @SerializedName("weightKg") val weightKg: Double = 0.0,
    @SerializedName("width") val width: Double = 0.0,
    @SerializedName("inspectorId") val inspectorId: Long = 0L,
    @SerializedName("inspectorName") val inspectorName: String = "",
    @SerializedName("defects") val defects: List<DefectRecordReq> = emptyList(),
    @SerializedName("remark") val remark: String = ""
)
