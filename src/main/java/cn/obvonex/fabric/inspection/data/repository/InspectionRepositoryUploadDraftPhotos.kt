/*
 * Uploads a draft's local defect photos one at a time and replaces each with its returned image
 * URL. The work runs on the IO dispatcher inside writes.exclusive for the scope. After each
 * upload, the updated draft goes to journal.save before the next photo, so photos already swapped
 * stay recorded if a later one fails.
 */
package cn.obvonex.fabric.inspection.data.repository

import android.net.Uri
import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

internal suspend fun InspectionRepository.uploadDraftPhotos(
    draft: InspectionDraft,
    scope: InspectionScope
): InspectionDraft = withContext(Dispatchers.IO) {
    // With nothing to upload, the draft is returned unchanged without entering the exclusive
    // section.
    if (draft.localPhotos.isEmpty()) return@withContext draft
    writes.exclusive(scope) {
        // Photos may only change while no earlier submission awaits confirmation.
        check(draft.pending == null) { "上次提交待确认，不能更换照片" }
        var current = draft
        current.localPhotos.forEach { (timestamp, value) ->
            writes.checkScope(scope)
            val path = File(Uri.parse(value).path ?: error("照片路径无效"))
            // The trailing separator stops a sibling folder sharing the prefix, such as key "ab"
            // versus "abc", from passing startsWith.
            val root = File(context.filesDir, "inspection_draft_photos/${scope.storageKey}")
                .canonicalPath + File.separator
            // Only regular files inside this scope's draft photo folder may be uploaded
            check(
                path.canonicalPath.startsWith(root) &&
                    path.isFile &&
                    path.length() <= 20L * 1024L * 1024L
            ) { "本机照片不可用，草稿已保留" }
            // The extension match is case-sensitive, so "JPG" is rejected.
            val mediaType = when (path.extension) {
                "jpg" -> "image/jpeg"
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> error("本机照片格式不支持，草稿已保留")
            }
            val body = MultipartBody.Part.createFormData(
                "file",
                path.name,
                path.readBytes().toRequestBody(mediaType.toMediaTypeOrNull())
            )
            val url = api.uploadImageForSample(body, scope).verified(scope).url
            check(url.startsWith("https://")) { "照片上传未返回有效地址" }
            // The defect with this timestamp takes the URL, and the photo leaves localPhotos.
            current = current.copy(
                body = current.body.copy(defects = current.body.defects!!.map {
                    if (it.timestamp == timestamp) it.copy(imageUrl = url) else it
                }),
                localPhotos = current.localPhotos - timestamp
            )
            journal.save(scope, current)
        }
        current
    }
}
