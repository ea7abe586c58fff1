/*
 * Robolectric tests for the records list and the report of a task whose rolls are set up directly
 * in the stub. Two shadows stand in for printing pieces Robolectric lacks. One records the names
 * of jobs handed to PrintManager; the other gives WebView a print adapter that does nothing, so
 * the report's print path can run. The tests check roll order, retry after a failed load, that a
 * late answer for a task the user left never shows under the next task, and the contents of each
 * report mode together with the print job name.
 */
package cn.obvonex.fabric.inspection

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import cn.obvonex.fabric.inspection.data.model.DefectRecord
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.stub.StubSeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric 4.18.1 has no print shadow: this one keeps the names of the jobs handed over. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Returns null instead of a job, keeping only the name in the shared list.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? = null.also { jobs += name }

    /**
     * Shared across tests through the companion, so a test must clear it before checking it.
     */
    companion object { val jobs = mutableListOf<String>() }
}

/** ShadowWebView's provider gives no print adapter; a real WebView always does. */
@Implements(WebView::class)
class PrintableWebView : ShadowWebView() {
    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(a: PrintAttributes?, b: PrintAttributes?, c: CancellationSignal?, d: LayoutResultCallback?, e: Bundle?) = Unit
        override fun onWrite(p: Array<out PageRange>?, f: ParcelFileDescriptor?, c: CancellationSignal?, w: WriteResultCallback?) = Unit
    }
}

/** Records of a task whose rolls were completed in the stub, and its report. */
@RunWith(RobolectricTestRunner::class)
class RecordsReportTest {
    @get:Rule val app = StubbedApp()

    /**
     * One 4-point defect on each defective roll.
     */
    private val defect = DefectRecord(defectCode = "W01", defectName = "断经", points = 4)

    // Roll 2 (50 m, 8 pts/100 m) grades A, roll 1 (10 m, 40) C; roll 3 stays pending.
    private fun openRecords(): QualityTask {
        val stub = app.stub
        stub.openInspectionModule()
        val task = stub.createTask(QualityTask(productName = "精梳府绸"))
        // Rolls are created out of number order, so the list's own sorting is what gets checked.
        val second = stub.createRoll(task.id, InspectionRoll(rollNumber = 2, lengthM = 50.0, defects = listOf(defect)))
        val first = stub.createRoll(task.id, InspectionRoll(rollNumber = 1, lengthM = 10.0, defects = listOf(defect)))
        // Roll 3 is never completed, so the report must leave its 77.7 m out.
        stub.createRoll(task.id, InspectionRoll(rollNumber = 3, lengthM = 77.7))
        stub.completeRoll(second.id)
        stub.completeRoll(first.id)
        app.signIn(StubSeed.INSPECTOR)
        app.clickText("已验记录")
        app.waitForText(task.sn)
        return task
    }

    /**
     * Top edge, in root coordinates, of the first node with this text; a smaller value sits higher
     * on screen.
     */
    private fun top(text: String) = app.compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    @Test
    fun recordListsRollsByNumberWithRetryAndBack() {
        val task = openRecords()
        // With the stub stopped, opening the task fails; the stub is restarted before the retry.
        app.stub.stop()
        app.clickText(task.sn)
        app.waitForText("加载失败")
        app.stub.start()
        app.clickText("重试")
        app.waitForText("第 3 匹")
        assertTrue(top("第 1 匹") < top("第 2 匹") && top("第 2 匹") < top("第 3 匹"))
        app.compose.onNodeWithContentDescription("返回").performClick()
        app.waitForText("验布记录")
    }

    @Test
    fun rollsOfATaskLeftWhileLoadingStayOutOfTheNextOne() {
        // Created before openRecords signs in, so both tasks exist when the records load.
        val other = app.stub.createTask(QualityTask(productName = "色织格布"))
        app.stub.createRoll(other.id, InspectionRoll(rollNumber = 9, lengthM = 30.0))
        val task = openRecords()
        // Holds back the first task's rolls request, so it answers only after the other task is
        // open.
        val held = app.stub.hold("qualityTaskId=${task.id}")
        app.clickText(task.sn)
        app.compose.onNodeWithContentDescription("返回").performClick()
        app.clickText(other.sn)
        app.waitForText("第 9 匹")
        held.countDown()
        // The first task's rolls answer last: they must not show under the open task.
        assertThrows(ComposeTimeoutException::class.java) { app.waitForText("第 1 匹", 2_000) }
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class, PrintableWebView::class])
    fun reportShowsCompletedRollsInEachModeAndPrints() {
        val task = openRecords()
        app.clickText(task.sn)
        app.waitForText("第 3 匹")
        app.clickText("验布报告")
        app.waitForText("验布报告 · ${task.sn}")
        // Switches the report mode, waits for idle, then returns the last HTML loaded into the
        // first WebView in the window.
        fun html(mode: String): String {
            app.clickText(mode)
            app.compose.waitForIdle()
            return shadowOf(webView(app.compose.activity.window.decorView)!!).lastLoadDataWithBaseURL.data
        }
        val detail = html("详细")
        // 40.0 is roll 1's 4 points over 10 m, scaled to 100 m. 50.0% is one of the two completed
        // rolls passing.
        listOf(task.sn, "10.00", "50.00", "40.0", "50.0%", "1/0/1/0", "疵点明细", "断经").forEach { assertTrue(it, it in detail) }
        assertFalse("77.70" in detail)
        val bilingual = html("双语")
        listOf("FABRIC INSPECTION REPORT", "Pass (A+B)", "Defect Details", "断经").forEach { assertTrue(it, it in bilingual) }
        val summary = html("简洁")
        // The summary mode keeps the pass rate but leaves out the defect details.
        assertTrue("50.0%" in summary && "断经" !in summary && "疵点明细" !in summary)
        RecordingPrintManager.jobs.clear()
        app.clickText("打印")
        // Exactly one job is expected, named after the task's sn.
        assertEquals(listOf("验布报告-${task.sn}"), RecordingPrintManager.jobs)
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
}
