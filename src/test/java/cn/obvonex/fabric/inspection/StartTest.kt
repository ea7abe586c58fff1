/*
 * Launches the app signed out and waits for the login field. It then gathers every text on the
 * first screen and prints it, saves a PNG of the window to target/start-screen.png, and asserts
 * that both login modes and the login button are shown. The native graphics mode lets the decor
 * view draw real pixels into the bitmap.
 */
package cn.obvonex.fabric.inspection

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start, and the README's start command: the first screen's text and a screenshot of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val app = StubbedApp()

    @Test
    fun startShowsTheLoginScreen() {
        app.waitForText("手机号/邮箱")
        // An empty substring matches every node that has any text, and the unmerged tree lists
        // texts that a button would otherwise merge into itself.
        val texts = app.compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("First screen: " + texts.joinToString(" | "))
        val file = File("target/start-screen.png")
        val view = app.compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Views must be drawn on the UI thread, so the capture runs there before the file is
        // written.
        app.compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        // containsAll compares whole strings, so each label must be the exact text of some node.
        assertTrue(texts.containsAll(listOf("密码登录", "验证码登录", "登录")))
    }
}
