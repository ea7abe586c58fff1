package cn.obvonex.fabric.inspection.data.model

/**
 * App 版本信息
 *
 * - versionCode: 版本号
 * - versionName: 版本名称
 * - changelog: 更新说明
 * - url: 安装包下载地址
 * - forceUpdate: 是否强制更新
 * - fileSize: 安装包大小
 * - md5: 安装包 MD5
 */
data class AppVersion(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val changelog: String = "",
    val forceUpdate: Boolean = false,
    val fileSize: Long = 0,
    val md5: String = ""
)
