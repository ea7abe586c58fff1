package cn.obvonex.fabric.inspection.data.update

import cn.obvonex.fabric.inspection.data.model.AppVersion
import cn.obvonex.fabric.inspection.data.remote.UpdateService
import javax.inject.Inject

// 版本信息地址，相对 API 根地址
private const val VERSION_URL = "app/version"

// 与 AndroidManifest 的 versionCode 保持一致
private const val INSTALLED_VERSION_CODE = 1

class UpdateRepository @Inject constructor(
    private val updateService: UpdateService
) {
    // 服务器版本比已安装的新才返回；已最新或请求失败返回 null
    suspend fun check(): AppVersion? = runCatching { updateService.fetchVersion(VERSION_URL) }
        .getOrNull()
        ?.takeIf { it.versionCode > INSTALLED_VERSION_CODE }
}
