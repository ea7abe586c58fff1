package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 登录成功返回的用户与企业信息。
 */
data class User(
    @SerializedName("token") val token: String = "",
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("companyId") val companyId: Long = 0L,
    @SerializedName("name") val name: String = "",
    @SerializedName("mobile") val mobile: String = "",
    @SerializedName("companyName") val companyName: String = ""
)
