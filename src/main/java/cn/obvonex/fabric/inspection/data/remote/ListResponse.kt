package cn.obvonex.fabric.inspection.data.remote

import com.google.gson.annotations.SerializedName

// 分页列表响应
data class ListResponse<T>(
    @SerializedName("list")  val list: List<T> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
