package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 当前用户在企业中的信息：企业 owner、已开通模块与权限。
 */
data class UserCompanyInfoResponse(
    @SerializedName("ownerId") val ownerId: Long = 0L,
    @SerializedName("extraFeatures") val extraFeatures: List<String> = emptyList(),
    @SerializedName("permissions") val permissions: List<String> = emptyList()
)
