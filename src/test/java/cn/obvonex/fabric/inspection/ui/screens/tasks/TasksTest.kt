/*
 * Robolectric Compose tests of the task list and the new-task form, run against the stub server
 * through the StubbedApp rule. Each test seeds tasks or stops and starts the stub, signs in as the
 * inspector and waits for texts on screen. The first test covers status filters, refresh and the
 * offline error; the second covers a creation the stub rejects as not_created; the third stages a
 * creation whose answer was lost, replays the journal's recorded request directly to the stub
 * under its key, and then lets the app confirm it.
 */
package cn.obvonex.fabric.inspection.ui.screens.tasks

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.inspection.StubbedApp
import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.stub.StubSeed
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task list and the new-task form, signed in against the stub. */
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @get:Rule val app = StubbedApp()
    private val stub get() = app.stub
    private val compose get() = app.compose

    private fun signIn() {
        // Must run before signing in: it adds "inspection_system" to the company features that the
        // stub's userCompanyInfo reports.
        stub.openInspectionModule()
        app.signIn(StubSeed.INSPECTOR)
    }

    /**
     * Matches substrings, so a node counts if its text merely contains the given text.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    /**
     * Waits up to 10 seconds for every node containing the text to disappear.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }

    /**
     * Scrolls first because the button can lie below the visible part of the form.
     */
    private fun submit() = compose.onNodeWithText("创建任务").performScrollTo().performClick()

    private fun openForm(name: String) {
        app.waitForText("暂无验布任务")
        app.clickText("＋ 新任务")
        app.waitForText("新建验布任务")
        compose.onNodeWithText("产品名称 *").performTextReplacement(name)
    }

    @Test
    fun listShowsTasksFiltersAndRefreshes() {
        // 3 of 4 rolls inspected, which the card should show as a progress of 0.75.
        stub.createTask(QualityTask(productName = "精梳棉府绸", status = "in_progress", plannedRolls = 4, inspectedRolls = 3, gradeARolls = 2, gradeCRolls = 1))
        stub.createTask(QualityTask(productName = "涤纶雪纺", status = "completed", plannedRolls = 2, inspectedRolls = 2, gradeBRolls = 2))
        signIn()
        app.waitForText("涤纶雪纺")
        compose.onNode(hasText("精梳棉府绸") and hasText("检验中") and hasText("已验 3 / 4 匹") and hasText("A 2") and hasText("C 1")).assertExists()
        compose.onNode(hasText("涤纶雪纺") and hasText("已完成") and hasText("B 2")).assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.75f, 0f..1f))).assertExists()

        app.clickText("已完成")
        waitGone("精梳棉府绸")
        // Created after the filter is set, so it appears only after refresh, and the refreshed
        // list must still hide the in-progress task.
        stub.createTask(QualityTask(productName = "真丝双绉", status = "completed"))
        compose.onNodeWithContentDescription("刷新").performClick()
        app.waitForText("真丝双绉")
        assertEquals(0, count("精梳棉府绸"))

        app.clickText("待检")
        app.waitForText("暂无验布任务")
        // The stub keeps its port across stop and start, so the retry after restarting reaches the
        // same base URL.
        stub.stop()
        compose.onNodeWithContentDescription("刷新").performClick()
        app.waitForText("连不上服务器")
        stub.start()
        app.clickText("重试")
        app.waitForText("暂无验布任务")
    }

    @Test
    fun notCreatedReopensTheFormForCorrectionThenTheTaskIsCreated() {
        signIn()
        // Seven characters repeated 8 times gives 56, over the stub's 50-character limit, so
        // addTask answers not_created.
        val long = "精梳棉弹力府绸".repeat(8)
        openForm(long)
        compose.onNodeWithText("计划匹数").performTextReplacement("8")
        submit()
        app.waitForText("服务端已确认未创建：品名须为 1 至 50 个字。请修正后重新提交")
        // The form reopens with the rejected name still filled in.
        compose.onNode(hasText(long)).assertExists()
        compose.onNodeWithText("产品名称 *").performTextReplacement("精梳棉弹力府绸")
        submit()
        // The planned roll count of 8 entered before the rejection survives into the created task.
        app.waitForText("已验 0 / 8 匹")
        compose.onNode(hasText("精梳棉弹力府绸") and hasText("待检")).assertExists()
    }

    @Test
    fun unconfirmedCreationIsConfirmedOnceUnderItsFirstKey() {
        signIn()
        openForm("竹节棉")
        // With the stub down the request gets no answer, so the creation's outcome stays unknown
        // and the new-task button is disabled.
        stub.stop()
        submit()
        app.waitForText("上次创建结果待确认：竹节棉")
        compose.onNodeWithText("＋ 新任务").assertIsNotEnabled()

        // The request reached the server after all and only its answer was lost: replay it as recorded.
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The journal holds exactly one entry (single() throws otherwise), a JSON object with the
        // key and request body.
        val recorded = context.getSharedPreferences("inspection_candidate_journal_v1", Context.MODE_PRIVATE).all.values.single()
        val entry = JsonParser.parseString(recorded as String).asJsonObject
        val session = runBlocking { UserPreferences(context).session.first() }
        stub.start()
        // Sends the token, id and cid headers the stub checks to identify the caller, plus the
        // recorded idempotency key.
        OkHttpClient().newCall(
            Request.Builder().url(stub.baseUrl + "quality_task/add")
                .header("token", session.token).header("id", "${session.scope.userId}").header("cid", "${session.scope.companyId}")
                .header("X-Idempotency-Key", entry["key"].asString)
                .post(entry["body"].asString.toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()

        // The app resends under the same key; the stub finds that key in its created map and
        // returns the existing task, so one card shows and the stub logs two POSTs.
        app.clickText("继续确认上次创建")
        waitGone("上次创建结果待确认")
        app.waitForText("竹节棉")
        assertEquals(1, count("竹节棉"))
        assertEquals(2, stub.requests.count { it == "POST /api/quality_task/add" })
    }
}
