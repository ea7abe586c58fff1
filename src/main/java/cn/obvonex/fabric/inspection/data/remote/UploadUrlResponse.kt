package cn.obvonex.fabric.inspection.data.remote

import com.google.gson.annotations.SerializedName

// 上传 URL 响应
data class UploadUrlResponse(
    @SerializedName("url") val url: String = ""
)
