package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 更新检验卷请求：expectedUt 为草稿所基于的卷版本。
 */
data class UpdateInspectionRollRequest(
    @SerializedName("id") val id: Long,
    @SerializedName("expectedUt") val expectedUt: Long?,
    @SerializedName("lengthM") val lengthM: Double?,
    @SerializedName("weightKg") val weightKg: Double?,
    @SerializedName("width") val width: Double?,
    @SerializedName("defects") val defects: List<DefectRecordReq>?,
    @SerializedName("remark") val remark: String
)
