/*
 * Runs AuthInterceptor inside an OkHttp client whose next interceptor counts calls and answers
 * every request with 401, backed by the Robolectric app's UserPreferences. Each request is tagged
 * with the InspectionScope it was made for, or with null. One test checks that a request pinned to
 * an older session's scope is refused with IOException before it is sent. The other checks that a
 * 401 clears the stored session only when that session matches the scope the request was sent
 * with.
 */
package cn.obvonex.fabric.inspection.data.remote

import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.domain.InspectionScope
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {
    private val prefs = UserPreferences(ApplicationProvider.getApplicationContext())
    /**
     * Counts the requests that got past AuthInterceptor to the inner interceptor.
     */
    private var sent = 0

    /**
     * Both sign-ins store the same scope values but different tokens.
     */
    private fun signIn(token: String) = runBlocking { prefs.saveLoginInfo(token, 12, 101, "", "", "") }
    private fun session() = runBlocking { prefs.session.first() }

    // The server answers 401 after `meanwhile` ran, as a login made while the call was out would.
    private fun call(scope: InspectionScope?, meanwhile: () -> Unit = {}): Response =
        OkHttpClient.Builder().addInterceptor(AuthInterceptor(prefs)).addInterceptor(Interceptor { chain ->
            sent++
            meanwhile()
            // Every request gets a 401 with an empty JSON object as its body.
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(401).message("")
                .body("{}".toResponseBody()).build()
        }).build().newCall(Request.Builder().url("http://fabric.test/api/quality_task/list").tag(InspectionScope::class.java, scope).build())
            .execute()

    @Test
    fun pinnedScopeIsRefusedBeforeSending() {
        signIn("a")
        val old = session().scope
        signIn("b")
        assertThrows(IOException::class.java) { call(old) }
        // A count of zero proves the refusal happened before sending.
        assertEquals(0, sent)
    }

    @Test
    fun a401ClearsOnlyTheScopeItWasSentWith() {
        signIn("a")
        // Untagged, the call leaves b's session in place even though the 401 arrives after b
        // signed in.
        call(null) { signIn("b") }.close()
        assertEquals("b", session().token)
        // Tagged with the current scope, the 401 throws and clears the stored token.
        assertThrows(IOException::class.java) { call(session().scope) }
        assertEquals("", session().token)
    }
}
