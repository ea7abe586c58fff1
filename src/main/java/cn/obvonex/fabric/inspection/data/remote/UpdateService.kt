/*
 * Retrofit interface whose single suspend call GETs version data from whatever URL the caller
 * supplies.
 */
package cn.obvonex.fabric.inspection.data.remote

import cn.obvonex.fabric.inspection.data.model.AppVersion
import retrofit2.http.GET
import retrofit2.http.Url

// 拉取应用版本信息用的服务，完整 URL 通过 @Url 传入。
interface UpdateService {
    @GET
    suspend fun fetchVersion(@Url url: String): AppVersion
}
