/*
 * Hosts the Compose UI: the activity draws edge to edge, then renders the themed root composable
 * with the current window size class.
 */
package cn.obvonex.fabric.inspection

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import cn.obvonex.fabric.inspection.ui.JennyFabricInspectionRoot
import cn.obvonex.fabric.inspection.ui.theme.JennyFabricInspectionTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Calculated inside composition, so the size class is recomputed when the window size
            // changes.
            val windowSizeClass = calculateWindowSizeClass(this)
            JennyFabricInspectionTheme {
                JennyFabricInspectionRoot(windowSizeClass)
            }
        }
    }
}
