/*
 * Wraps the remote API and local user preferences to send SMS codes, log in by code or password,
 * check inspection access and log out. Each network method returns a Result: a server rejection
 * becomes a failure with the server message or a fallback, any thrown exception becomes a failure
 * with friendlyMessage, and coroutine cancellation is rethrown. A successful login saves the token
 * and user and company fields through saveLoginInfo. checkInspectionAccess later reads the saved
 * userId back, so it needs a login to have run first.
 */
package cn.obvonex.fabric.inspection.data.repository

import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.data.model.LoginRequest
import cn.obvonex.fabric.inspection.data.model.SendCodeRequest
import cn.obvonex.fabric.inspection.data.model.User
import cn.obvonex.fabric.inspection.data.model.UserCompanyInfoResponse
import cn.obvonex.fabric.inspection.data.remote.ApiService
import cn.obvonex.fabric.inspection.data.remote.friendlyMessage
import cn.obvonex.fabric.inspection.domain.passwordLoginRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * 认证仓库 — 集中处理登录业务逻辑
 */
@Singleton
class AuthRepository @Inject constructor(
    private val apiService: ApiService,
    private val userPreferences: UserPreferences
) {
    // 是否已登录
    val isLoggedIn: Flow<Boolean> = userPreferences.isLoggedIn

    // 上次登录的手机号
    val lastMobile: Flow<String> = userPreferences.lastMobile

    /**
     * 发送短信验证码
     */
    suspend fun sendSmsCode(mobile: String): Result<Unit> {
        return try {
            val response = apiService.sendSmsCode(SendCodeRequest(mobile))
            if (response.isSuccess) Result.success(Unit)
            else Result.failure(Exception(response.msg))
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancelling the calling coroutine is not
            // turned into a failed Result.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failure carrying only the friendly message; the original
            // exception is not kept as the cause.
            Result.failure(Exception(e.friendlyMessage()))
        }
    }

    /**
     * 手机号 + 验证码登录
     */
    suspend fun login(mobile: String, code: String): Result<User> {
        return try {
            val response = apiService.login(
                LoginRequest(mobile = mobile, code = code)
            )
            // Success needs both the flag and non-null data; a success flag with null data falls
            // to the else branch.
            if (response.isSuccess && response.data != null) {
                val user = response.data
                // The login data is saved before success is returned, so a caller that gets
                // success can rely on it being stored.
                userPreferences.saveLoginInfo(
                    token = user.token,
                    userId = user.id,
                    companyId = user.companyId,
                    userName = user.name,
                    userMobile = user.mobile,
                    companyName = user.companyName
                )
                Result.success(user)
            } else {
                // An empty server message is replaced by the fallback, e.g. msg "" gives 登录失败.
                Result.failure(Exception(response.msg.ifEmpty { "登录失败" }))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(Exception(e.friendlyMessage()))
        }
    }

    /**
     * 账号 + 密码登录
     */
    suspend fun loginWithPassword(mobile: String, password: String): Result<User> {
        return try {
            // Same flow as the code login, but the request body comes from passwordLoginRequest
            // instead of LoginRequest.
            val response = apiService.login(passwordLoginRequest(mobile, password))
            if (response.isSuccess && response.data != null) {
                val user = response.data
                userPreferences.saveLoginInfo(
                    token = user.token,
                    userId = user.id,
                    companyId = user.companyId,
                    userName = user.name,
                    userMobile = user.mobile,
                    companyName = user.companyName
                )
                Result.success(user)
            } else {
                Result.failure(Exception(response.msg.ifEmpty { "登录失败" }))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(Exception(e.friendlyMessage()))
        }
    }

    /**
     * Matched exactly: the module key against extraFeatures, and the permission name against
     * permissions.
     */
    companion object {
        const val INSPECTION_MODULE_KEY = "inspection_system"
        const val INSPECTION_PERMISSION = "验布检测"
    }

    /**
     * 登录后校验验布权限：模块是否已开通（extraFeatures），
     * 是否有权限（是 owner，或权限组含有「验布检测」），以及是否 owner。
     */
    suspend fun checkInspectionAccess(): Result<InspectionAccess> {
        return try {
            val response = apiService.getUserCompanyInfo()
            if (response.isSuccess && response.data != null) {
                val info = response.data
                // Reads the id saved at login; first() takes its current value and does not wait
                // for later changes.
                val userId = userPreferences.userId.first()
                // A stored id of 0 never counts as owner, so userId 0 with ownerId 0 gives false.
                val isOwner = userId != 0L && userId == info.ownerId
                val moduleEnabled = info.extraFeatures.contains(INSPECTION_MODULE_KEY)
                // An owner has permission whatever the groups say, e.g. an owner with an empty
                // permissions list still gets true, while moduleEnabled can be false.
                val hasPermission = isOwner || info.permissions.contains(INSPECTION_PERMISSION)
                Result.success(InspectionAccess(moduleEnabled, hasPermission, isOwner))
            } else {
                Result.failure(Exception(response.msg.ifEmpty { "校验权限失败" }))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(Exception(e.friendlyMessage()))
        }
    }

    /**
     * 退出登录 — 清除本地凭证
     */
    suspend fun logout() {
        // Only local data is cleared; this method makes no server call.
        userPreferences.clearLoginInfo()
    }
}
