/*
 * Holds the "later" button label as one shared composable lambda, so UpdateGate passes the same
 * instance to its dismiss button on every recomposition.
 */
package cn.obvonex.fabric.inspection.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateGate {
    // "稍后再说" 按钮的文字内容
    val laterButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "稍后再说",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
