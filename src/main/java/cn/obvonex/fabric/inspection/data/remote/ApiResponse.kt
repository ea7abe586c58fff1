/*
 * Generic code/msg/data reply envelope; isSuccess counts only a body code of exactly 200, ignoring
 * HTTP status.
 */
package cn.obvonex.fabric.inspection.data.remote

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String = "",
    @SerializedName("data") val data: T? = null,
) {
    val isSuccess: Boolean get() = code == 200
}
