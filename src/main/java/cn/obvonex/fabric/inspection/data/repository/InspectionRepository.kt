/*
 * Wraps the inspection backend and a local journal behind one singleton, in two styles. Scoped
 * operations take an InspectionScope, check it against the signed-in session and hand drafts,
 * pending requests and creations to InspectionWrites on the IO dispatcher, throwing on failure.
 * Read and dictionary calls go straight to ApiService through `call`, which turns every
 * non-cancellation exception into a failed Result. The `verified` and `verifiedCreation`
 * extensions are how write responses are checked: a 401 clears the session only if it still
 * belongs to the caller's scope. Photos are copied into app storage under a per-scope folder
 * before any upload.
 */
package cn.obvonex.fabric.inspection.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.obvonex.fabric.inspection.data.local.AndroidJournalStorage
import cn.obvonex.fabric.inspection.data.local.InspectionJournal
import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.CompanyUser
import cn.obvonex.fabric.inspection.data.model.DefectDict
import cn.obvonex.fabric.inspection.data.model.DefectDictRequest
import cn.obvonex.fabric.inspection.data.model.ImportPresetRequest
import cn.obvonex.fabric.inspection.data.model.ImportPresetResult
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.model.QualityTaskInfo
import cn.obvonex.fabric.inspection.data.remote.ApiResponse
import cn.obvonex.fabric.inspection.data.remote.ApiService
import cn.obvonex.fabric.inspection.data.remote.decodeCreationReceipt
import cn.obvonex.fabric.inspection.data.remote.friendlyMessage
import cn.obvonex.fabric.inspection.domain.InspectionContractError
import cn.obvonex.fabric.inspection.domain.InspectionDraft
import cn.obvonex.fabric.inspection.domain.InspectionScope
import cn.obvonex.fabric.inspection.domain.InspectionWrites
import com.google.gson.Gson
import com.google.gson.JsonObject
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * One instance owns the journal and the write coordinator, so every caller shares the same local
 * draft and pending-request state.
 */
@Singleton
class InspectionRepository @Inject constructor(
    internal val api: ApiService,
    @ApplicationContext internal val context: Context,
    private val preferences: UserPreferences,
    storage: AndroidJournalStorage
) {
    /**
     * Built here from the injected storage rather than injected, so the journal exists only
     * through this repository.
     */
    internal val journal = InspectionJournal(storage)
    /**
     * Receives this repository, so the write implementation can reach `api`, `context` and the
     * verification extensions declared below.
     */
    private val writeApi = InspectionWriteApiImpl(this)

    // The writes resolve the signed-in scope through this repository.
    internal val writes = InspectionWrites(
        writeApi,
        journal,
        ::scope,
        true
    )

    /**
     * Reads only the first session emission, so the result is the scope at the moment of the call.
     * It throws through `requireValid` instead of returning an invalid scope.
     */
    suspend fun scope(): InspectionScope {
        val scope = preferences.session.first().scope
        scope.requireValid()
        return scope
    }

    /**
     * Used for creation responses that arrive as raw JSON. It checks the scope first, then clears
     * the session on an HTTP 401 or a body code of "401". Decoding runs only after that cleanup,
     * so a failed decode still leaves the session cleared.
     */
    internal suspend fun <T : Any> Response<JsonObject>.verifiedCreation(
        scope: InspectionScope,
        type: Class<T>
    ): T {
        writes.checkScope(scope)
        // The body code is read as a string, so a JSON "code" of either 401 or "401" matches.
        if (code() == 401 || body()?.get("code")?.asString == "401") {
            preferences.clearIfCurrent(scope)
        }
        return decodeCreationReceipt(code(), body(), type)
    }

    suspend fun isCurrent(scope: InspectionScope): Boolean {
        return preferences.session.first().scope == scope
    }

    /**
     * The order matters: the scope check, then session cleanup on 401, then the success check. A
     * failed response throws its server message or a fallback that includes the code. A successful
     * response with null data throws InspectionContractError.
     */
    internal suspend fun <T : Any> ApiResponse<T>.verified(
        scope: InspectionScope
    ): T {
        writes.checkScope(scope)
        if (code == 401) preferences.clearIfCurrent(scope)
        if (!isSuccess) {
            // A blank server message is treated as missing, so the fallback text with the numeric
            // code is used.
            error(msg?.takeIf { it.isNotBlank() } ?: "请求失败（${code}），请保留草稿并核对")
        }
        return data ?: throw InspectionContractError()
    }

    suspend fun localDraft(
        scope: InspectionScope,
        taskId: Long,
        rollId: Long
    ): InspectionDraft? = withContext(Dispatchers.IO) {
        writes.checkScope(scope)
        journal.draft(scope, taskId, rollId)
    }

    suspend fun saveLocal(
        scope: InspectionScope,
        draft: InspectionDraft
    ): Unit = withContext(Dispatchers.IO) { writes.saveLocal(scope, draft) }

    suspend fun discardLocal(
        scope: InspectionScope,
        taskId: Long,
        rollId: Long
    ): InspectionRoll = withContext(Dispatchers.IO) { writes.discardLocal(scope, taskId, rollId) }

    /**
     * A pending task is stored under the single key "task", so there is at most one per scope. The
     * saved JSON body is parsed back with Gson.
     */
    suspend fun pendingTask(scope: InspectionScope): AddQualityTaskRequest? = withContext(Dispatchers.IO) {
        writes.checkScope(scope)
        journal.pending(scope, "task")?.let {
            Gson().fromJson(it.body, AddQualityTaskRequest::class.java)
        }
    }

    suspend fun pendingRoll(
        scope: InspectionScope,
        taskId: Long
    ): AddInspectionRollRequest? = withContext(Dispatchers.IO) {
        writes.checkScope(scope)
        // The key includes the task id, so each task keeps its own pending roll; task 42 uses
        // "roll_42".
        journal.pending(scope, "roll_$taskId")?.let {
            Gson().fromJson(it.body, AddInspectionRollRequest::class.java)
        }
    }

    suspend fun createTask(
        scope: InspectionScope,
        request: AddQualityTaskRequest
    ): QualityTask = withContext(Dispatchers.IO) { writes.createTask(scope, request) }

    suspend fun createRoll(
        scope: InspectionScope,
        request: AddInspectionRollRequest
    ): InspectionRoll = withContext(Dispatchers.IO) { writes.createRoll(scope, request) }

    suspend fun submitDraft(
        scope: InspectionScope,
        draft: InspectionDraft,
        complete: Boolean
    ): InspectionRoll = withContext(Dispatchers.IO) { writes.submit(scope, draft, complete) }

    suspend fun keepPhoto(
        scope: InspectionScope,
        uri: Uri
    ): String = withContext(Dispatchers.IO) {
        writes.checkScope(scope)
        // Only content URIs from the picker or camera are accepted; file and other schemes are
        // rejected before any disk work.
        require(uri.scheme == "content") { "请选择相册或相机照片" }
        val directory = File(context.filesDir, "inspection_draft_photos/${scope.storageKey}")
        // `mkdirs` returns false when the folder already exists, so the `isDirectory` check keeps
        // reuse of an existing folder from failing.
        check(directory.mkdirs() || directory.isDirectory) { "无法保存本机照片" }
        // The extension comes from the reported MIME type, not the file name. Any other or missing
        // type fails before the target file is created.
        val extension = when (context.contentResolver.getType(uri)?.lowercase(Locale.ROOT)) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> error("请选择 JPG、PNG 或 WebP 照片")
        }
        // A random UUID name means repeated picks of the same photo never overwrite each other.
        val file = File(directory, "${UUID.randomUUID()}.$extension")
        try {
            val input = checkNotNull(context.contentResolver.openInputStream(uri)) { "读取照片失败" }
            input.use { source ->
                file.outputStream().use { target ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. It is checked before
                        // the chunk is written, so an oversized photo is rejected partway through
                        // and never fully copied.
                        if (copied > 20L * 1024L * 1024L) error("照片超过20MB，请选择较小的照片")
                        target.write(buffer, 0, read)
                    }
                    // Forces the bytes to the device before the stream closes, so a draft that
                    // refers to this file does not point at unflushed data.
                    target.fd.sync()
                }
            }
            check(file.length() > 0L) { "照片为空" }
            // The scope is checked again after the slow copy. If this throws, the catch below
            // removes the copied file.
            writes.checkScope(scope)
            Uri.fromFile(file).toString()
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    suspend fun listTasks(
        keywords: String? = null,
        status: String? = null,
        assignedTo: Long? = null,
        pageNo: Int = 1,
        pageSize: Int = 20
    ): Result<List<QualityTask>> = call {
        // Blank keywords and status become null, so empty filters are sent as absent rather than
        // as empty strings.
        val response = api.listTasks(pageNo, pageSize, keywords?.takeIf { it.isNotBlank() }, status?.takeIf { it.isNotBlank() }, assignedTo)
        if (response.isSuccess) Result.success(response.data?.list.orEmpty()) else fail(response.msg)
    }

    suspend fun taskInfo(id: Long): Result<QualityTaskInfo> = call {
        val r = api.getTaskInfo(id)
        if (r.isSuccess && r.data != null) Result.success(r.data) else fail(r.msg)
    }

    suspend fun uploadDefectImage(uri: Uri): Result<String> = call {
        val resolver = context.contentResolver
        // `call` is inline, so this `return` leaves `uploadDefectImage` itself with the failed
        // Result.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return fail("读取图片失败")
        val mime = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "image/jpeg"
        // The fallback name uses a timestamp, and `.png` only when the MIME type ends in "png".
        // For example, image/webp gets a `.jpg` name.
        val name = displayName(resolver, uri) ?: "defect_${System.currentTimeMillis()}.${if (mime.endsWith("png")) "png" else "jpg"}"
        val part = MultipartBody.Part.createFormData(
            "file",
            name,
            bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        val r = api.uploadImageForSample(part)
        val url = r.data?.url
        // Success needs both the success flag and a non-blank URL; a success with no URL is
        // reported as an upload failure.
        if (r.isSuccess && !url.isNullOrBlank()) Result.success(url) else fail(r.msg.ifBlank { "照片上传失败" })
    }

    suspend fun listRolls(taskId: Long): Result<List<InspectionRoll>> = call {
        val r = api.listRolls(taskId)
        if (r.isSuccess) Result.success(r.data?.list.orEmpty()) else fail(r.msg)
    }

    suspend fun rollInfo(id: Long): Result<InspectionRoll> = call {
        val r = api.getRollInfo(id)
        if (r.isSuccess && r.data != null) Result.success(r.data) else fail(r.msg)
    }

    suspend fun listDefects(productType: String? = null): Result<List<DefectDict>> = call {
        val r = api.listDefects(productType?.takeIf { it.isNotBlank() })
        if (r.isSuccess) Result.success(r.data?.list.orEmpty()) else fail(r.msg)
    }

    suspend fun importPreset(presetKey: String): Result<ImportPresetResult> = call {
        val r = api.importPreset(ImportPresetRequest(presetKey))
        if (r.isSuccess && r.data != null) Result.success(r.data) else fail(r.msg)
    }

    suspend fun addDefect(request: DefectDictRequest): Result<DefectDict> = call {
        val r = api.addDefect(request)
        if (r.isSuccess && r.data != null) Result.success(r.data) else fail(r.msg)
    }

    suspend fun updateDefect(request: DefectDictRequest): Result<Unit> = call {
        val r = api.updateDefect(request)
        if (r.isSuccess) Result.success(Unit) else fail(r.msg)
    }

    suspend fun delDefect(id: Long): Result<Unit> = call {
        // The id is sent inside a map, not as a bare number.
        val r = api.delDefect(mapOf("id" to id))
        if (r.isSuccess) Result.success(Unit) else fail(r.msg)
    }

    suspend fun listInspectors(): Result<List<CompanyUser>> = call {
        val r = api.getCompanyUserList()
        if (r.isSuccess) Result.success(r.data?.list.orEmpty()) else fail(r.msg)
    }

    /**
     * Any query error is swallowed and gives null, as does an empty cursor or a blank name. The
     * caller then builds its own file name.
     */
    private fun displayName(resolver: ContentResolver, uri: Uri): String? =
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } else null
            }
        }.getOrNull()

    /**
     * Being inline lets blocks return early from the calling method. CancellationException is
     * rethrown so coroutine cancellation still propagates.
     */
    private inline fun <T> call(block: () -> Result<T>): Result<T> =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other exception from `block` becomes a failed `Result` carrying a friendly
            // message, so callers see no throw but cancellation.
            Result.failure(Exception(e.friendlyMessage()))
        }

    /**
     * A null or blank server message becomes a generic fallback, so a failed Result never carries
     * an empty message.
     */
    private fun <T> fail(msg: String?): Result<T> =
        Result.failure(Exception(if (msg.isNullOrBlank()) "请求失败" else msg))

}
