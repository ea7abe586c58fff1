package cn.obvonex.fabric.inspection.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun ModuleCheckingScreen() {
    GateLayout("正在校验验布权限…", "请稍候", onRetry = null, onLogout = null)
}

@Composable
fun ModuleNotEntitledScreen(onRetry: () -> Unit, onLogout: () -> Unit) {
    GateLayout("验布模块未开通", "当前企业尚未开通验布模块，请联系管理员开通后重试", onRetry, onLogout)
}

@Composable
fun ModuleNoPermissionScreen(onRetry: () -> Unit, onLogout: () -> Unit) {
    GateLayout("无验布权限", "当前账号没有验布权限，请联系管理员分配后重试", onRetry, onLogout)
}

@Composable
fun ModuleErrorScreen(onRetry: () -> Unit, onLogout: () -> Unit) {
    GateLayout("权限校验失败", "无法确认验布权限，请检查车间网络后重试", onRetry, onLogout)
}

// Without actions the screen is the checking state and shows a spinner instead of buttons.
@Composable
private fun GateLayout(title: String, message: String, onRetry: (() -> Unit)?, onLogout: (() -> Unit)?) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            if (onRetry == null || onLogout == null) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
            }
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            if (onRetry != null && onLogout != null) {
                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onLogout) { Text("退出登录") }
                    Button(onClick = onRetry) { Text("重试") }
                }
            }
        }
    }
}
