/*
 * Immutable snapshot of the update prompt; UpdateViewModel swaps in a new copy on each change so
 * observers of its StateFlow see every step.
 */
package cn.obvonex.fabric.inspection.ui.update

import cn.obvonex.fabric.inspection.data.model.AppVersion

data class UpdateUiState(
    // 发现的新版本（null = 已是最新）
    val available: AppVersion? = null,
    // 是否正在下载
    val downloading: Boolean = false,
    // 下载进度 0~100
    val percent: Int = 0,
    // 下载出错时的说明
    val error: String? = null,
    // 是否需要引导用户授予"安装未知应用"权限
    val needPermission: Boolean = false
)
