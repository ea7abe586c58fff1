/*
 * Lists the app's three top-level screens, each with a display label and a pair of icons.
 */
package cn.obvonex.fabric.inspection.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Assignment as OutlinedAssignment
import androidx.compose.material.icons.outlined.Inventory2 as OutlinedInventory2
import androidx.compose.material.icons.outlined.Settings as OutlinedSettings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each entry pairs a filled icon for the selected state with an outlined variant for the
 * unselected state. The declaration order is the order that entries and values() return.
 */
enum class InspectionDestination(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    TASKS("验布任务", Icons.Filled.Assignment, Icons.Outlined.OutlinedAssignment),
    RECORDS("已验记录", Icons.Filled.Inventory2, Icons.Outlined.OutlinedInventory2),
    SETTINGS("设置", Icons.Filled.Settings, Icons.Outlined.OutlinedSettings)
}
