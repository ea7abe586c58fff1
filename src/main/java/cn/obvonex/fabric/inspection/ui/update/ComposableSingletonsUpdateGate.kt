package cn.obvonex.fabric.inspection.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$UpdateGateKt` {
    // "稍后再说" 按钮的文字内容
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            "稍后再说",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
