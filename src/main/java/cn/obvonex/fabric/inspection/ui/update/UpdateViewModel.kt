/*
 * Drives the in-app update flow by keeping one UpdateUiState in a StateFlow that every action
 * rewrites with copy. checkOnLaunch fills available from the repository. startUpdate then requires
 * install permission, reuses an already downloaded APK or downloads one, and installs it once the
 * download finishes. dismiss clears the prompt unless the version is forced. downloadedFile
 * outlives a single call, so returning from the permission settings can install without
 * downloading again.
 */
package cn.obvonex.fabric.inspection.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.inspection.data.update.ApkDownloader
import cn.obvonex.fabric.inspection.data.update.ApkInstaller
import cn.obvonex.fabric.inspection.data.update.DownloadProgress
import cn.obvonex.fabric.inspection.data.update.UpdateRepository
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel @Inject constructor(
    private val repository: UpdateRepository,
    private val downloader: ApkDownloader,
    private val installer: ApkInstaller
) : ViewModel() {

    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    // 已下载好但还没安装的 apk（授权渠道回来时用）
    private var downloadedFile: File? = null

    // 无感检测（可重复调用，已发现/下载中则不重复检测）
    fun checkOnLaunch() {
        // Skips a new check while a version is already known or a download is running, so repeated
        // launches never replace the offer mid-download.
        if (_state.value.available != null || _state.value.downloading) return
        viewModelScope.launch {
            // 失败/已最新都很安静，不打扰
            val version = repository.check() ?: return@launch
            _state.value = _state.value.copy(available = version)
        }
    }

    // 点"立即更新"：直接下载，当前没权限就立刻引导授予
    fun startUpdate() {
        // With no discovered version there is nothing to fetch, so the call does nothing.
        val version = _state.value.available ?: return

        // 第一步：没有安装权限 → 立刻跳设置页授予
        if (!installer.canInstall()) {
            // needPermission stays true until a later download starts and clears it with the reset
            // below.
            _state.value = _state.value.copy(needPermission = true)
            installer.openInstallPermissionSettings()
            return
        }

        // 第二步：APK 已经下好了 → 直接拉起安装
        val existing = downloadedFile
        if (existing != null && existing.exists()) {
            installer.install(existing)
            return
        }

        // 第三步：下载 APK
        viewModelScope.launch {
            // Resetting percent and error first means a retry after a failure starts at 0 with no
            // stale message.
            _state.value = _state.value.copy(downloading = true, percent = 0, error = null, needPermission = false)
            downloader.download(version.url).collect { progress ->
                when (progress) {
                    is DownloadProgress.Progress ->
                        _state.value = _state.value.copy(percent = progress.percent)
                    is DownloadProgress.Done -> {
                        downloadedFile = progress.file
                        // Percent is forced to 100 so the bar completes even if the last Progress
                        // value was lower, for example 97.
                        _state.value = _state.value.copy(downloading = false, percent = 100)
                        // 下载完拉起安装
                        installer.install(progress.file)
                    }
                    is DownloadProgress.Failed ->
                        _state.value = _state.value.copy(downloading = false, error = progress.error)
                }
            }
        }
    }

    // 暂不更新：关闭弹窗。强制更新时不允许
    fun dismiss() {
        val version = _state.value.available
        // A forced update keeps available set, so the prompt cannot be closed.
        if (version != null && version.forceUpdate) return
        _state.value = _state.value.copy(available = null)
    }
}
