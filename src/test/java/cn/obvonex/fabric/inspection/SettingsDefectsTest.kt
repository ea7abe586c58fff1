/*
 * Drives the settings screen and the defect dictionary through the real UI against the stub server
 * that StubbedApp starts. Each test first opens the inspection module on the stub, signs in as the
 * seeded inspector and taps the settings entry. One test checks that the user and company names
 * are shown and that logging out returns to the login field. The other takes one dictionary entry
 * through add, edit and delete, then imports the woven presets twice.
 */
package cn.obvonex.fabric.inspection

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import cn.obvonex.fabric.inspection.stub.StubSeed
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings, and the defect dictionary opened from it. */
@RunWith(RobolectricTestRunner::class)
class SettingsDefectsTest {
    @get:Rule val app = StubbedApp()

    private fun openSettings() {
        app.stub.openInspectionModule()
        app.signIn(StubSeed.INSPECTOR)
        app.clickText("设置")
    }

    /**
     * Polls for up to ten seconds until no node contains the text, even as a substring, so a
     * leftover entry fails by timeout rather than by an assertion.
     */
    private fun gone(text: String) = app.compose.waitUntil(10_000) {
        app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun settingsShowsUserAndCompanyAndLogsOut() {
        openSettings()
        app.waitForText(StubSeed.INSPECTOR.name)
        app.waitForText(StubSeed.company().name)
        app.clickText("退出登录")
        app.waitForText("手机号/邮箱")
    }

    @Test
    fun dictionaryAddsEditsDeletesAndImportsPresets() {
        openSettings()
        app.clickText("疵点字典")
        app.waitForText("暂无疵点")
        app.clickText("＋ 新增疵点")
        app.compose.onNodeWithText("编码 *").performTextReplacement("X01")
        app.compose.onNodeWithText("名称 *").performTextReplacement("纬斜")
        app.compose.onNodeWithText("默认扣分").performTextReplacement("4")
        app.clickText("严重")
        app.clickText("保存")
        app.waitForText("已新增「纬斜」")
        // The default of 4 typed above must come back as a fixed score on the saved entry.
        app.waitForText("固定 4 分")
        // After saving, at least one node must still read the severity chosen for the entry.
        assertTrue(app.compose.onAllNodesWithText("严重").fetchSemanticsNodes().isNotEmpty())

        app.clickText("编辑")
        app.compose.onNodeWithText("名称 *").performTextReplacement("横档")
        app.clickText("保存")
        app.waitForText("已保存")
        app.waitForText("横档")
        // Renaming the entry must keep its score unchanged.
        app.waitForText("固定 4 分")

        app.clickText("删除")
        app.waitForText("已删除「横档」")
        // The deleted code must vanish from every node, not just lose its name.
        gone("X01")

        app.clickText("导入梭织")
        // The first import into the emptied dictionary adds all six presets.
        app.waitForText("导入完成：新增 6，已存在跳过 0")
        app.waitForText("W01")
        app.clickText("导入梭织")
        // The second import finds all six already present and skips them, so repeating an import
        // never duplicates entries.
        app.waitForText("导入完成：新增 0，已存在跳过 6")
    }
}
