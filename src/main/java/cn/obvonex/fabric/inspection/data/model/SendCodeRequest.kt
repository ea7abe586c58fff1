package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * 发送短信验证码请求
 */
data class SendCodeRequest(
    @SerializedName("mobile") val mobile: String
)
