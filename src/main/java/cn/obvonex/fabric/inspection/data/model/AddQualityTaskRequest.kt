package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 创建质检品名请求
 *
 * - sourceType: 默认 manual
 * - unit: 默认 米
 */
data class AddQualityTaskRequest(
    @SerializedName("sourceType") val sourceType: String = "manual",
    @SerializedName("productName") val productName: String = "",
    @SerializedName("productCode") val productCode: String = "",
    @SerializedName("productType") val productType: String = "",
    @SerializedName("color") val color: String = "",
    @SerializedName("vatNumber") val vatNumber: String = "",
    @SerializedName("plannedRolls") val plannedRolls: Int = 0,
    @SerializedName("plannedQty") val plannedQty: Double = 0.0,
    @SerializedName("unit") val unit: String = "米",
    @SerializedName("standard") val standard: String = "four_point_aatcc",
    @SerializedName("levelAThreshold") val levelAThreshold: Int = 20,
    @SerializedName("levelBThreshold") val levelBThreshold: Int = 25,
    @SerializedName("remark") val remark: String = ""
)
