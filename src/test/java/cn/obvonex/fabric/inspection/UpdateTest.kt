/*
 * Tests the update flow on top of StubbedApp. The stub is told which version to offer, then the
 * activity is recreated so the launch check sees the offer. The dialog, the install-permission
 * request, the download and the install intent are checked through Robolectric's shadows of the
 * application and the package manager. A third test drives ApkDownloader directly against the stub
 * to check the order of its progress steps and the failure message.
 */
package cn.obvonex.fabric.inspection

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import cn.obvonex.fabric.inspection.data.update.ApkDownloader
import cn.obvonex.fabric.inspection.data.update.DownloadProgress
import cn.obvonex.fabric.inspection.stub.FabricStubServer
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check on launch, the dialog, the install permission, download and install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val app = StubbedApp()

    /**
     * Answers at once without waiting, so callers wrap it in waitUntil whenever the UI may still
     * be settling.
     */
    private fun none(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    // The check runs on launch, before a test can change the offer: a recreated activity checks again.
    private fun relaunch() = app.compose.activityRule.scenario.recreate()

    @Test
    fun optionalUpdateAsksPermissionThenDownloadsAndInstalls() {
        app.stub.offerVersion(2, "1.1", changelog = "修复若干问题")
        relaunch()
        app.waitForText("发现新版本 1.1")
        app.waitForText("修复若干问题")
        val context = app.compose.activity.application
        val started = shadowOf(context)
        // Drops the activities already started, such as the main one, so nextStartedActivity
        // returns only what the update button starts.
        started.clearNextStartedActivities()
        // With installs disallowed, tapping update must open the system's unknown-sources settings
        // for this package instead of downloading.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        app.clickText("立即更新")
        val ask = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:${context.packageName}", ask.dataString)
        app.waitForText("安装未知应用")

        // Once installs are allowed, the same button downloads and then starts the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        app.clickText("立即更新")
        // The download ends on the main looper, which only a compose idle runs here.
        app.compose.waitUntil(10_000) { app.compose.waitForIdle(); started.peekNextStartedActivity() != null }
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed to the installer through the app's FileProvider authority, under
        // cache/apk/update.apk.
        assertEquals("content://${context.packageName}.fileprovider/cache/apk/update.apk", install.dataString)
        // 64 KiB is the size of the file the stub serves, so the whole download reached the cache.
        assertEquals(64 * 1024L, File(context.cacheDir, "apk/update.apk").length())
        // Back from an installer left unfinished: the downloaded file is installed again, not fetched.
        app.clickText("立即更新")
        // The second tap reopens the same content URI.
        assertEquals(install.dataString, started.nextStartedActivity.dataString)
        // Exactly one request for the APK path across both taps shows the second tap reused the
        // file.
        assertEquals(1, app.stub.requests.count { it.endsWith(FabricStubServer.APK_PATH) })

        app.clickText("稍后再说")
        // Choosing later must dismiss the dialog completely.
        app.compose.waitUntil(10_000) { none("发现新版本") }
    }

    @Test
    fun sameVersionShowsNothingAndForcedHasNoLater() {
        // Waits until the launch check has reached the stub, so a missing dialog means the answer
        // was seen, not that it was still pending; the idle wait then lets that answer be
        // processed.
        app.compose.waitUntil(10_000) { "GET /api/${FabricStubServer.VERSION_PATH}" in app.stub.requests }
        app.compose.waitForIdle()
        assertTrue(none("发现新版本"))
        app.stub.offerVersion(2, "1.1", forceUpdate = true)
        relaunch()
        app.waitForText("发现新版本 1.1")
        // A forced update leaves no way to postpone.
        assertTrue(none("稍后再说"))
    }

    @Test
    fun downloaderReportsProgressToHundredThenTheFileOrTheFailure() = runBlocking {
        val downloader = ApkDownloader(app.compose.activity.application, OkHttpClient())
        val steps = downloader.download(app.stub.baseUrl + FabricStubServer.APK_PATH).toList()
        val percents = steps.filterIsInstance<DownloadProgress.Progress>().map { it.percent }
        assertEquals(100, percents.last())
        // Sorting leaves the list unchanged only if progress never goes backwards.
        assertEquals(percents.sorted(), percents)
        assertEquals(64 * 1024L, (steps.last() as DownloadProgress.Done).file.length())
        // The stub answers 401 on a path it does not know.
        val failed = downloader.download(app.stub.baseUrl + "app/download/none.apk").toList()
        // A failure is one Failed step carrying the HTTP status, with no progress reported before
        // it.
        assertEquals(listOf(DownloadProgress.Failed("下载失败（401）")), failed)
    }
}
