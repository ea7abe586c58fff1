/*
 * Retrofit declaration of the inspection backend's endpoints, all of them suspend functions. Most
 * replies decode into ApiResponse. The two creation calls return the raw Response<JsonObject> so
 * that decodeCreationReceipt can examine the HTTP code and body. An InspectionScope given with
 * @Tag rides on the OkHttp request, where AuthInterceptor rejects the call if the login or company
 * has changed. Task and roll writes require a scope, while reads may pass null to skip the check.
 */
package cn.obvonex.fabric.inspection.data.remote

import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.CompanyUser
import cn.obvonex.fabric.inspection.data.model.CompleteInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.CompleteRollResult
import cn.obvonex.fabric.inspection.data.model.DefectDict
import cn.obvonex.fabric.inspection.data.model.DefectDictRequest
import cn.obvonex.fabric.inspection.data.model.ImportPresetRequest
import cn.obvonex.fabric.inspection.data.model.ImportPresetResult
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.LoginRequest
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.model.QualityTaskInfo
import cn.obvonex.fabric.inspection.data.model.SendCodeRequest
import cn.obvonex.fabric.inspection.data.model.UpdateInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.User
import cn.obvonex.fabric.inspection.data.model.UserCompanyInfoResponse
import cn.obvonex.fabric.inspection.domain.InspectionScope
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Tag

interface ApiService {

    @POST("login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<User>

    @POST("user/sendTextCode")
    suspend fun sendSmsCode(@Body body: SendCodeRequest): ApiResponse<Any?>

    @GET("userCompanyInfo")
    suspend fun getUserCompanyInfo(): ApiResponse<UserCompanyInfoResponse>

    /**
     * Fetches up to 100 users in one page by default; a company with more users than pageSize
     * needs further pageNo calls.
     */
    @GET("company_user/list")
    suspend fun getCompanyUserList(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 100,
    ): ApiResponse<ListResponse<CompanyUser>>

    /**
     * Retrofit leaves null filters out of the query string, so passing null means no filter on
     * that field.
     */
    @GET("quality_task/list")
    suspend fun listTasks(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("keywords") keywords: String? = null,
        @Query("status") status: String? = null,
        @Query("assignedTo") assignedTo: Long? = null,
    ): ApiResponse<ListResponse<QualityTask>>

    /**
     * With a scope tag, this read fails with IOException if the session has moved to another user
     * or company, and also on any non-200 HTTP status.
     */
    @GET("quality_task/getInfo")
    suspend fun getTaskInfo(@Query("id") id: Long, @Tag scope: InspectionScope? = null): ApiResponse<QualityTaskInfo>

    /**
     * Returns the raw response rather than ApiResponse so the caller can tell a confirmed creation
     * from an explicit not_created reply; the caller-supplied idempotency key travels as a header.
     */
    @POST("quality_task/add")
    suspend fun addTask(
        @Body body: AddQualityTaskRequest,
        @Header("X-Idempotency-Key") idempotencyKey: String,
        @Tag scope: InspectionScope,
    ): Response<JsonObject>

    /**
     * The default pageSize of 200 loads a task's rolls in one request; rolls beyond that need
     * another pageNo.
     */
    @GET("inspection_roll/list")
    suspend fun listRolls(
        @Query("qualityTaskId") qualityTaskId: Long,
        @Query("status") status: String? = null,
        @Query("grade") grade: String? = null,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 200,
    ): ApiResponse<ListResponse<InspectionRoll>>

    @GET("inspection_roll/getInfo")
    suspend fun getRollInfo(@Query("id") id: Long, @Tag scope: InspectionScope? = null): ApiResponse<InspectionRoll>

    /**
     * The scope is required, so an update issued after the user or company changed is refused
     * before it reaches the server.
     */
    @POST("inspection_roll/update")
    suspend fun updateRoll(@Body body: UpdateInspectionRollRequest, @Tag scope: InspectionScope): ApiResponse<InspectionRoll>

    @POST("inspection_roll/add")
    suspend fun addRoll(
        @Body body: AddInspectionRollRequest,
        @Header("X-Idempotency-Key") idempotencyKey: String,
        @Tag scope: InspectionScope,
    ): Response<JsonObject>

    @POST("inspection_roll/complete")
    suspend fun completeRoll(@Body body: CompleteInspectionRollRequest, @Tag scope: InspectionScope): ApiResponse<CompleteRollResult>

    /**
     * Sends one multipart part; unlike the task and roll writes, the scope tag is optional here.
     */
    @Multipart
    @POST("file/uploadImageForSample")
    suspend fun uploadImageForSample(@Part file: MultipartBody.Part, @Tag scope: InspectionScope? = null): ApiResponse<UploadUrlResponse>

    @GET("defect_dict/list")
    suspend fun listDefects(@Query("productType") productType: String? = null): ApiResponse<ListResponse<DefectDict>>

    @POST("defect_dict/add")
    suspend fun addDefect(@Body body: DefectDictRequest): ApiResponse<DefectDict>

    @POST("defect_dict/update")
    suspend fun updateDefect(@Body body: DefectDictRequest): ApiResponse<Any?>

    @POST("defect_dict/del")
    suspend fun delDefect(@Body body: Map<String, Long>): ApiResponse<Any?>

    @POST("defect_dict/importPreset")
    suspend fun importPreset(@Body body: ImportPresetRequest): ApiResponse<ImportPresetResult>
}
