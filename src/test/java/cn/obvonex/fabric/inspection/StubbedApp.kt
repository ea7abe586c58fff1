package cn.obvonex.fabric.inspection

import android.content.Context
import androidx.core.content.FileProvider
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.stub.FabricStubServer
import cn.obvonex.fabric.inspection.stub.StubUser
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.util.ReflectionHelpers

/**
 * Runs the app as Android (Robolectric) starts it, against a fresh stub server that the base-URL
 * setting points at, signed out.
 */
class StubbedApp : TestRule {
    val stub = FabricStubServer()
    val compose = createAndroidComposeRule<MainActivity>()

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule { inner, _ ->
            object : Statement() {
                override fun evaluate() {
                    stub.start()
                    System.setProperty("fabric.api.baseUrl", stub.baseUrl)
                    // The session store outlives one test's application: start each test signed out.
                    runBlocking { UserPreferences(ApplicationProvider.getApplicationContext<Context>()).clearLoginInfo() }
                    // FileProvider caches each authority's roots statically, past this test's data directory.
                    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
                    try { inner.evaluate() } finally { stub.stop() }
                }
            }
        }.around(compose).apply(base, description)

    fun waitForText(text: String, timeoutMillis: Long = 10_000) {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    fun clickText(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text, substring = false)[0].performClick()
    }

    /** Signs in through the login screen with a password. */
    fun signIn(user: StubUser) {
        waitForText("手机号/邮箱")
        compose.onNodeWithText("手机号/邮箱").performTextReplacement(user.mobile)
        compose.onNodeWithText("密码").performTextReplacement(user.password)
        compose.onAllNodesWithText("登录")[0].performClick()
    }
}
