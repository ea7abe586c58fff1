/*
 * Holds the navigation rail header as a single stored composable lambda, so the same instance is
 * reused.
 */
package cn.obvonex.fabric.inspection.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.obvonex.fabric.inspection.R

object ComposableSingletonsJennyFabricInspectionRoot {
    // Navigation rail header showing the app logo
    internal val railHeader: @Composable ColumnScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "示例验布系统",
            modifier = Modifier.padding(vertical = 14.dp).size(48.dp),
        )
    }
}
