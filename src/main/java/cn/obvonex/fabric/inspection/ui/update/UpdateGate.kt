/*
 * Shows the update dialog from UpdateViewModel state. On first composition it asks the view model
 * to check for an update, and it renders nothing while no version is available. The dialog shows
 * the changelog, download progress, any error and a hint about the unknown-apps install
 * permission. Its buttons call back into the view model to start the download or to dismiss.
 */
package cn.obvonex.fabric.inspection.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

@Composable
fun UpdateGate(viewModel: UpdateViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsState()

    // 启动时检测一次
    LaunchedEffect(viewModel) { viewModel.checkOnLaunch() }

    // The early return leaves no dialog in the composition; the dialog hides only when the view
    // model clears available.
    val version = state.available ?: return
    AlertDialog(
        onDismissRequest = viewModel::dismiss,
        title = { Text("发现新版本 ${version.versionName}") },
        text = {
            Column {
                if (version.changelog.isNotBlank()) Text(version.changelog)
                if (state.downloading) {
                    Spacer(Modifier.height(12.dp))
                    // percent is read on a 0 to 100 scale; for example, 45 gives a progress of
                    // 0.45.
                    LinearProgressIndicator(progress = { state.percent / 100f }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(4.dp))
                    Text("已下载 ${state.percent}%", style = MaterialTheme.typography.bodySmall)
                }
                state.error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (state.needPermission) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "请在系统设置中允许本应用\"安装未知应用\"，返回后再点\"立即更新\"",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = viewModel::startUpdate, enabled = !state.downloading) {
                // The button is disabled during a download, so startUpdate cannot be called again
                // until the download ends.
                Text(if (state.downloading) "下载中…" else "立即更新")
            }
        },
        // 强制更新时不提供"稍后再说"
        dismissButton = if (version.forceUpdate) null else {
            { TextButton(onClick = viewModel::dismiss, content = ComposableSingletonsUpdateGate.laterButtonText) }
        }
    )
}
