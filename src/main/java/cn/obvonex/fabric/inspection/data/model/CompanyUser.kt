package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 公司下用户。
 */
data class CompanyUser(
    @SerializedName("userId") val userId: Long = 0L,
    @SerializedName("name") val name: String = "",
    @SerializedName("avatar") val avatar: String = "",
    @SerializedName("department") val department: String = ""
)
