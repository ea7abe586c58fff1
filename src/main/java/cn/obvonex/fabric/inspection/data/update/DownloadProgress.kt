package cn.obvonex.fabric.inspection.data.update

import java.io.File

sealed class DownloadProgress {
    // 下载进度 0~100
    data class Progress(val percent: Int) : DownloadProgress()
    data class Done(val file: File) : DownloadProgress()
    data class Failed(val error: String) : DownloadProgress()
}
