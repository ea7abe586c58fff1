package cn.obvonex.fabric.inspection.data.update

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

class ApkDownloader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient
) {
    // 下载到 cache/apk/（与 @xml/file_paths 共享给安装器）
    fun download(url: String): Flow<DownloadProgress> = flow {
        val file = File(File(context.cacheDir, "apk").apply { mkdirs() }, "update.apk")
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "下载失败（${response.code}）" }
            val body = checkNotNull(response.body) { "下载失败" }
            val total = body.contentLength()
            var read = 0L
            var last = -1
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        // 总长未知时不报进度，完成时再置 100
                        if (total > 0) {
                            val percent = (read * 100 / total).toInt()
                            if (percent != last) {
                                last = percent
                                emit(DownloadProgress.Progress(percent))
                            }
                        }
                    }
                }
            }
        }
        emit(DownloadProgress.Done(file))
    }.catch { emit(DownloadProgress.Failed(it.message ?: "下载失败")) }
        .flowOn(Dispatchers.IO)
}
