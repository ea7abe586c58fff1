/*
 * Robolectric Compose tests of a task's workbench against the stub. One test takes a roll from
 * creation through two marked defects, one with a gallery photo, saving and completion, then
 * checks the roll and upload the stub stored. The other changes a roll on the stub behind the app,
 * so the app's save is refused and its draft kept until discarded. Helpers open a fresh task from
 * its sn card, press buttons only once they are enabled, and answer the gallery request with a
 * content uri.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import cn.obvonex.fabric.inspection.StubbedApp
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.stub.StubSeed
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The workbench of a task opened from its card, against the stub. */
@RunWith(RobolectricTestRunner::class)
class WorkbenchTest {
    @get:Rule val app = StubbedApp()
    private val stub get() = app.stub

    /**
     * prepare runs after the task exists on the stub but before sign-in, so data it adds, such as
     * a roll, is there when the app loads the task.
     */
    private fun openTask(prepare: (QualityTask) -> Unit = {}): QualityTask {
        stub.openInspectionModule()
        val task = stub.createTask(QualityTask(productName = "全棉府绸"))
        prepare(task)
        app.signIn(StubSeed.INSPECTOR)
        app.clickText(task.sn)
        return task
    }

    // A result can show while the write that made it still holds the buttons disabled.
    private fun press(label: String) {
        val button = hasText(label) and isEnabled()
        // Waits up to 10 seconds for an enabled button with that text before clicking.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(button).performClick()
    }

    private fun type(label: String, value: String) = app.compose.onNodeWithText(label).performTextReplacement(value)

    private fun mark(defect: String, position: String, lengthCm: String, photo: Boolean = false) {
        app.clickText("标记疵点")
        app.clickText(defect)
        type("位置（米）", position)
        type("疵点长度（厘米）", lengthCm)
        if (photo) pickFromGallery()
        app.clickText("确认标记")
    }

    /**
     * A fixed byte pattern, compared at the end with the bytes the stub stored from the upload.
     */
    private val photoBytes = ByteArray(3000) { (it * 7).toByte() }

    // The gallery answers with a content uri: the app's FileProvider gives its type, Robolectric's resolver its bytes.
    private fun pickFromGallery() {
        val activity = app.compose.activity
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", File(activity.cacheDir, "gallery.jpg"))
        shadowOf(activity.contentResolver).registerInputStream(uri, photoBytes.inputStream())
        app.clickText("相册")
        val shadow = shadowOf(activity)
        // Answers the activity the app started on the 相册 click with RESULT_OK and the registered
        // uri, as the gallery would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForText("已附照片")
    }

    @Test
    fun oneRollFromCreationToGrade() {
        val task = openTask()
        app.clickText("导入梭织")
        press("新建布卷")
        app.waitForText("第 1 匹 · 待验")
        type("长度（米）", "50")
        type("重量（公斤）", "12.5")
        type("门幅（厘米）", "150")
        mark("断经", "3", "10")
        app.waitForText("1. 断经")
        mark("破洞", "20", "1", photo = true)
        app.waitForText("照片未上传")
        press("保存")
        app.waitForText("已保存")
        press("完成验布")
        app.waitForText("已完成验布")
        // Defects of 2 and 4 points total 6; over 50 m that is 6 × 100 / 50 = 12 per 100 m, graded
        // A.
        app.compose.onNodeWithText("疵点 2 个 · 共扣 6 分 · 每百米 12 分").assertExists()
        app.compose.onNodeWithText("A 级").assertExists()

        // The test does not know the roll id, so it scans stub ids 1 to 99 for the roll of this
        // task; the stub numbers tasks, rolls, defects and uploads from one counter.
        val roll = (1L..99L).firstNotNullOf { id -> stub.roll(id)?.takeIf { it.qualityTaskId == task.id } }
        assertEquals(listOf("completed", "A"), listOf(roll.status, roll.grade))
        assertEquals(listOf(50.0, 12.5, 150.0), listOf(roll.lengthM, roll.weightKg, roll.width))
        assertEquals(listOf("断经" to 2, "破洞" to 4), roll.defectList.map { it.defectName to it.points })
        // The second defect's imageUrl is the key the stub stored the uploaded bytes under.
        assertArrayEquals(photoBytes, stub.upload(roll.defectList[1].imageUrl))
    }

    @Test
    fun aRollChangedElsewhereKeepsTheDraftUntilDiscarded() {
        var rollId = 0L
        openTask { rollId = stub.createRoll(it.id).id }
        app.clickText("第 1 匹")
        app.waitForText("第 1 匹 · 待验")
        type("长度（米）", "30")
        // changeRoll advances the roll's ut on the stub, so the app's save carries an outdated
        // expectedUt and the stub refuses it.
        stub.changeRoll(rollId) { it.copy(lengthM = 99.0) }
        press("保存")
        app.waitForText("记录已在别处更新")
        app.compose.onNodeWithText("长度（米）").assert(hasText("30"))
        // The refused save left the stub's value of 99 untouched.
        assertEquals(99.0, stub.roll(rollId)!!.lengthM, 0.0)

        press("丢弃草稿")
        app.waitForText("已丢弃本机草稿")
        // After discarding, the form shows the stub's current length instead of the draft's.
        app.compose.onNodeWithText("长度（米）").assert(hasText("99"))
    }
}
