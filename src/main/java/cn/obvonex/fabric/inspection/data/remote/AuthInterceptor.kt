/*
 * OkHttp interceptor that stamps token, user, company and platform headers from the stored session
 * on each request except login, SMS-code and signup paths, and enforces the scope tags set through
 * ApiService.
 */
package cn.obvonex.fabric.inspection.data.remote

import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.domain.InspectionScope
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.Response

@Singleton
class AuthInterceptor @Inject constructor(
    private val userPreferences: UserPreferences,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.url.encodedPath.contains("/login") ||
            request.url.encodedPath.contains("/sendTextCode") ||
            request.url.encodedPath.contains("/signup")
        ) {
            return chain.proceed(request)
        }
        // Blocks the OkHttp thread to read the current session once, so the headers and the scope
        // check use the same snapshot.
        val session = runBlocking { userPreferences.session.first() }
        val pinnedScope = request.tag(InspectionScope::class.java)
        if (pinnedScope != null && pinnedScope != session.scope) {
            throw IOException("登录或企业已变化，请重新打开当前任务")
        }
        val response = chain.proceed(
            request.newBuilder()
                .header("token", session.token)
                .header("id", session.scope.userId.toString())
                .header("cid", session.scope.companyId.toString())
                .header("platform", "pad")
                .build(),
        )
        // A 401 asks preferences to clear the session, passing the scope this request was sent
        // under.
        if (response.code == 401) runBlocking { userPreferences.clearIfCurrent(session.scope) }
        // Scoped requests treat every non-200 HTTP status as unconfirmed; the response is closed
        // before throwing so its connection is released.
        if (pinnedScope != null && response.code != 200) {
            val code = response.code
            response.close()
            throw IOException("请求未获确认（HTTP $code），请保留原请求并核对结果")
        }
        return response
    }
}
