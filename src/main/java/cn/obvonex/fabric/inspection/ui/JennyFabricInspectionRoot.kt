/*
 * Shows the app's top-level UI. It reads login and entitlement state from a LoginViewModel and
 * picks exactly one screen to show, with an update gate layered above it. Once the user is logged
 * in and entitled, a navigation rail sits beside a cross-fading content area for tasks, records
 * and settings. Opening a task stores its id, and the whole rail layout is replaced by a
 * full-screen workbench until the workbench's back action clears that id. Both the selected
 * destination and the open task id are saveable state.
 */
package cn.obvonex.fabric.inspection.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import cn.obvonex.fabric.inspection.ui.gate.ModuleNotEntitledScreen
import cn.obvonex.fabric.inspection.ui.gate.ModuleNoPermissionScreen
import cn.obvonex.fabric.inspection.ui.gate.ModuleErrorScreen
import cn.obvonex.fabric.inspection.ui.gate.ModuleCheckingScreen
import cn.obvonex.fabric.inspection.ui.navigation.InspectionDestination
import cn.obvonex.fabric.inspection.ui.screens.login.LoginScreen
import cn.obvonex.fabric.inspection.ui.screens.login.LoginViewModel
import cn.obvonex.fabric.inspection.ui.screens.login.LoginViewModel.Entitlement
import cn.obvonex.fabric.inspection.ui.screens.records.RecordsScreen
import cn.obvonex.fabric.inspection.ui.screens.settings.SettingsScreen
import cn.obvonex.fabric.inspection.ui.screens.tasks.TasksScreen
import cn.obvonex.fabric.inspection.ui.screens.workbench.WorkbenchScreen
import cn.obvonex.fabric.inspection.ui.update.UpdateGate

/**
 * Checks login before entitlement, so entitlement is only consulted for a logged-in user. Any
 * entitlement value not matched below falls through to the checking screen.
 */
@Composable
fun JennyFabricInspectionRoot(
    windowSizeClass: WindowSizeClass,
    viewModel: LoginViewModel = hiltViewModel()
) {
    // Both flows are collected as Compose state, so a change in either one recomposes this
    // function and re-runs the when below.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val entitlement by viewModel.entitlement.collectAsState()

    // UpdateGate is emitted after the chosen screen inside this Box, so it stacks above whichever
    // screen is showing.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            !isLoggedIn -> LoginScreen(viewModel)
            entitlement == Entitlement.ENTITLED -> MainScreen()
            // Each gate screen receives the same two callbacks: one re-runs checkEntitlement and
            // the other calls logout.
            entitlement == Entitlement.NOT_ENTITLED -> ModuleNotEntitledScreen(viewModel::checkEntitlement, viewModel::logout)
            entitlement == Entitlement.NO_PERMISSION -> ModuleNoPermissionScreen(viewModel::checkEntitlement, viewModel::logout)
            entitlement == Entitlement.ERROR -> ModuleErrorScreen(viewModel::checkEntitlement, viewModel::logout)
            else -> ModuleCheckingScreen()
        }

        // Drawn on top of whichever screen is shown
        UpdateGate()
    }
}

/**
 * Holds navigation as two independent saveable values. Closing the workbench returns to the same
 * rail destination that was selected before the task was opened.
 */
@Composable
private fun MainScreen() {
    var currentDestination by rememberSaveable { mutableStateOf(InspectionDestination.TASKS) }
    // 0 means no task is open in the workbench
    var activeTaskId by rememberSaveable { mutableLongStateOf(0L) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Only a positive id opens the workbench. For example, tapping task 42 sets activeTaskId
        // to 42 and hides the rail, and going back resets it to 0, which shows the rail again with
        // currentDestination unchanged.
        if (activeTaskId > 0L) {
            WorkbenchScreen(taskId = activeTaskId, onNavigateBack = { activeTaskId = 0L })
        } else {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                InspectionNavigationRail(current = currentDestination, onSelect = { currentDestination = it })
                // The content lambda switches on its own dest parameter rather than on
                // currentDestination. This lets the outgoing screen keep drawing itself while it
                // fades out.
                AnimatedContent(
                    targetState = currentDestination,
                    modifier = Modifier.fillMaxHeight().weight(1f).statusBarsPadding(),
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "content_switch"
                ) { dest ->
                    when (dest) {
                        // The task list hands back the id of the chosen task, which switches this
                        // composable over to the workbench branch above.
                        InspectionDestination.TASKS -> TasksScreen(onOpenWorkbench = { activeTaskId = it })
                        InspectionDestination.RECORDS -> RecordsScreen()
                        InspectionDestination.SETTINGS -> SettingsScreen()
                    }
                }
            }
        }
    }
}

/**
 * The rail is stateless: it only reflects `current` and reports taps through onSelect, so the
 * caller owns the selection.
 */
@Composable
private fun InspectionNavigationRail(current: InspectionDestination, onSelect: (InspectionDestination) -> Unit) {
    NavigationRail(
        modifier = Modifier.fillMaxHeight().width(88.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        header = ComposableSingletonsJennyFabricInspectionRoot.railHeader
    ) {
        // Creates one item per enum entry, in declaration order. A new InspectionDestination
        // therefore appears in the rail automatically and must also be handled in MainScreen's
        // when.
        InspectionDestination.entries.forEach { dest ->
            val selected = current == dest
            // The item swaps between selectedIcon and unselectedIcon and uses the label as the
            // content description. The label is held to one ellipsized line because the rail is
            // fixed at 88dp wide.
            NavigationRailItem(
                selected = selected, onClick = { onSelect(dest) },
                icon = { Icon(if (selected) dest.selectedIcon else dest.unselectedIcon, contentDescription = dest.label) },
                label = { Text(dest.label, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }
    }
}
