package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 缺陷词典条目 request body。
 * severity 为 minor 或 major；sort 为整数排序值。
 */
data class DefectDictRequest(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("code") val code: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("nameEn") val nameEn: String = "",
    @SerializedName("applyTo") val applyTo: List<String> = emptyList(),
    @SerializedName("severity") val severity: String = "minor",
    @SerializedName("defaultPoints") val defaultPoints: Int = 0,
    @SerializedName("sort") val sort: Int = 0
)
