/*
 * Robolectric UI tests that drive the app through StubbedApp and its stub backend. They cover
 * validation of password sign-in, login with an SMS code, and the gates shown when the inspection
 * module is not opened or the user lacks permission. Each test ends when the three main tabs
 * appear or the sign-in form returns.
 */
package cn.obvonex.fabric.inspection

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import cn.obvonex.fabric.inspection.stub.StubSeed.CLERK
import cn.obvonex.fabric.inspection.stub.StubSeed.INSPECTOR
import cn.obvonex.fabric.inspection.stub.StubSeed.OWNER
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Password and SMS login, the access gate and a 401. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val app = StubbedApp()

    /**
     * A sign-in counts as successful only when all three tab titles appear.
     */
    private fun waitForTabs() = listOf("验布任务", "已验记录", "设置").forEach { app.waitForText(it) }

    @Test
    fun passwordLoginWithMobile() {
        app.stub.openInspectionModule()
        // The mobile number is one digit short, so the form rejects it before sending, and no
        // request containing "login" may reach the stub.
        app.signIn(OWNER.copy(mobile = "1380000000"))
        app.waitForText("请输入正确的手机号或邮箱")
        assertFalse(app.stub.requests.any { "login" in it })
        app.signIn(OWNER.copy(password = "wrong"))
        app.waitForText("账号或密码错误")
        app.signIn(OWNER)
        waitForTabs()
    }

    @Test
    fun smsLogin() {
        app.stub.openInspectionModule()
        app.clickText("验证码登录")
        app.compose.onNodeWithText("手机号").performTextReplacement(INSPECTOR.mobile)
        app.clickText("获取验证码")
        app.waitForText("秒后重发")
        // The resend button stays disabled while the countdown runs.
        app.compose.onNodeWithText("秒后重发", substring = true).assertIsNotEnabled()
        // The !! fails the test if the stub holds no code for this mobile number.
        app.compose.onNodeWithText("验证码").performTextReplacement(app.stub.smsCode(INSPECTOR.mobile)!!)
        app.clickText("登录")
        waitForTabs()
    }

    @Test
    fun notOpenedGateRetriesIntoTheTabs() {
        app.signIn(INSPECTOR)
        app.waitForText("验布模块未开通")
        // The module is opened in the stub while the gate is showing, so a retry passes straight
        // into the tabs without a new sign-in.
        app.stub.openInspectionModule()
        app.clickText("重试")
        waitForTabs()
    }

    @Test
    fun noPermissionGateA401AndLogout() {
        app.stub.openInspectionModule()
        app.signIn(CLERK)
        app.waitForText("无验布权限")
        // With the tokens revoked, the retry is answered with a 401, which sends the app back to
        // the sign-in form.
        app.stub.revokeTokens(CLERK.id)
        app.clickText("重试")
        app.waitForText("手机号/邮箱")
        // Signing in again checks afresh rather than showing the failed check's gate.
        app.signIn(CLERK)
        app.waitForText("无验布权限")
        app.clickText("退出登录")
        app.waitForText("手机号/邮箱")
    }
}
