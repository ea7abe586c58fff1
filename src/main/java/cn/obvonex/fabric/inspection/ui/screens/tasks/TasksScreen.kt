/*
 * Shows the inspection task list and, when the view model's state says so, replaces it in place
 * with a form for creating a task. TasksScreen collects the view model's UI state and renders
 * everything from it. Filter chips call setFilter, the buttons call refresh, openNewTask and
 * retryCreation, and the form sends an AddQualityTaskRequest through createTask. While a creation
 * is in flight, the list controls and form inputs are disabled and the back key is consumed. An
 * earlier creation that is still unconfirmed blocks a new one and offers a retry instead.
 * TaskCard, StatusPill and GradeTag format one QualityTask, and StateHint covers the error and
 * empty cases.
 */
package cn.obvonex.fabric.inspection.ui.screens.tasks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.ui.components.KeypadField
import cn.obvonex.fabric.inspection.ui.theme.infoBlue
import cn.obvonex.fabric.inspection.ui.theme.successGreen
import cn.obvonex.fabric.inspection.ui.theme.warningOrange

/**
 * Pairs each visible chip label with the filter value sent to setFilter, in on-screen order. A
 * chip is drawn as selected only when ui.filter equals its value exactly, so the state must use
 * these same strings.
 */
private val FILTERS = listOf(
    "全部" to "",
    "待检" to "pending",
    "检验中" to "in_progress",
    "已完成" to "completed",
)

/**
 * Chooses between the form and the list using only ui.showNewTask, so the form has no route of its
 * own. The view model comes from Hilt unless a caller passes one in.
 */
@Composable
fun TasksScreen(onOpenWorkbench: (Long) -> Unit, model: TasksViewModel = hiltViewModel()) {
    // The State holder is kept next to the delegated value so it can be handed to tasksItems,
    // which can then read the current value itself instead of a snapshot taken here.
    val uiDelegate = model.ui.collectAsState()
    val ui by uiDelegate

    // 创建进行中时拦截返回键
    BackHandler(enabled = ui.creating) { }
    // At most one of the two back handlers is enabled at a time. While creating, back is
    // swallowed. With the form open and idle, back closes the form. When neither applies, back
    // falls through to the next handler as usual.
    BackHandler(enabled = ui.showNewTask && !ui.creating) { model.closeNewTask() }

    if (ui.showNewTask) {
        // NewTaskForm keys its field state on this request object, so a different request from the
        // state resets every field to its values. A null request means defaults.
        NewTaskForm(
            request = ui.correctable,
            creating = ui.creating,
            createError = ui.createError,
            onSubmit = model::createTask,
            onCancel = model::closeNewTask,
        )
    } else {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("验布任务", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Starting a new task is blocked while loading, while creating, and while a previous
            // creation is still pending, so a duplicate cannot be started before the earlier
            // outcome is checked.
            Button(
                onClick = model::openNewTask,
                enabled = !ui.loading && !ui.creating && ui.pending == null,
                shape = RoundedCornerShape(10.dp),
            ) { Text("＋ 新任务") }
            Spacer(Modifier.width(8.dp))
            IconButton(
                onClick = model::refresh,
                enabled = !ui.loading && !ui.creating,
            ) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
        }

        Spacer(Modifier.height(12.dp))
        // This banner appears only while an earlier creation is unconfirmed. It shows that
        // request's product name and the last create error, and offers retryCreation as the only
        // way forward.
        ui.pending?.let { pending ->
            Text(
                "上次创建结果待确认：${pending.productName}。请求已保存在本机，请勿重新新建。",
                color = MaterialTheme.colorScheme.error,
            )
            ui.createError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // The label switches to the checking text while creating, but the button is disabled
            // at the same time, so that text only marks the running check.
            Button(
                onClick = model::retryCreation,
                enabled = !ui.creating && !ui.loading,
            ) { Text(if (ui.creating) "核对中…" else "继续确认上次创建") }
        }
        // Chips are disabled during a load or create, so the filter cannot change while a request
        // is outstanding.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            FILTERS.forEach { (label, value) ->
                FilterChip(
                    selected = ui.filter == value,
                    onClick = { model.setFilter(value) },
                    label = { Text(label) },
                    enabled = !ui.loading && !ui.creating,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // Branch order decides what wins. A spinner or error hint appears only when there are no
        // tasks to show. For example, loading with five cached tasks shows the list, not the
        // spinner. A failed refresh with tasks still shows the list. If the list is empty and both
        // loading and error are set, the spinner wins.
        Box(Modifier.fillMaxSize()) {
            when {
                ui.loading && ui.tasks.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                ui.error != null && ui.tasks.isEmpty() ->
                    StateHint("加载失败", ui.error ?: "请检查车间网络后重试", "重试", model::refresh)
                ui.tasks.isEmpty() ->
                    StateHint("暂无验布任务", "任务在后台/PC 端从订单或委外发起后会出现在这里", "刷新", model::refresh)
                else ->
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        tasksItems(ui.tasks, { it.id }, uiDelegate, onOpenWorkbench)
                    }
            }
        }
    }
    }
}

/**
 * Draws one task as a clickable card: serial and status on top, then product, a line of optional
 * details, the roll counts with grade tallies, and a progress bar.
 */
@Composable
fun TaskCard(task: QualityTask, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(task.sn, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                StatusPill(task.status, task.statusLabel)
            }
            Spacer(Modifier.height(8.dp))
            // A null or blank product name falls back to the placeholder, and the code is appended
            // only when it is non-blank. For example, name "" with code "X1" gives the placeholder
            // followed by "  ·  X1".
            Text(
                (task.productName?.ifBlank { "未命名产品" } ?: "未命名产品") +
                    (if (task.productCode.isNullOrBlank()) "" else "  ·  ${task.productCode}"),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Blank fields become null through takeIf, so listOfNotNull drops them along with
            // nulls. For example, client "K1", blank vat number, color "red" and a null standard
            // label give the client prefix plus "K1", three spaces, then "red".
            val info = listOfNotNull(
                task.clientName?.takeIf { it.isNotBlank() }?.let { "客户 $it" },
                task.productType?.takeIf { it.isNotBlank() },
                task.vatNumber?.takeIf { it.isNotBlank() }?.let { "缸号 $it" },
                task.color?.takeIf { it.isNotBlank() },
                task.standardLabel,
            ).joinToString("   ")
            // When every detail was dropped, the text and the spacer above it are both skipped, so
            // the card does not leave an empty gap.
            if (info.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(info, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A planned count of zero or less switches to the no-plan wording. For example, 3
                // inspected of 10 planned shows "已验 3 / 10 匹".
                val rollText = if (task.plannedRolls > 0) {
                    "已验 ${task.inspectedRolls} / ${task.plannedRolls} 匹"
                } else {
                    "已验 ${task.inspectedRolls} 匹 · 未设计划匹数"
                }
                Text(rollText, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.weight(1f))
                GradeTag("A", task.gradeARolls, successGreen)
                Spacer(Modifier.width(8.dp))
                GradeTag("B", task.gradeBRolls, infoBlue)
                Spacer(Modifier.width(8.dp))
                GradeTag("C", task.gradeCRolls, warningOrange)
                // A, B and C always appear, dimmed when zero, while the scrapped tag is added only
                // when at least one roll was scrapped.
                if (task.scrappedRolls > 0) {
                    Spacer(Modifier.width(8.dp))
                    GradeTag("次", task.scrappedRolls, MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { task.progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
            )
        }
    }
}

/**
 * Colours a status badge from the raw status code, while the text comes from the task's own label.
 * Any code not matched below, including pending, falls back to warning orange. The background is
 * the same colour at 14% alpha.
 */
@Composable
private fun StatusPill(status: String, label: String) {
    val color = when (status) {
        "completed" -> successGreen
        "in_progress" -> MaterialTheme.colorScheme.primary
        "cancelled" -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> warningOrange
    }
    Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.14f)) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A zero count is drawn dimmed at half alpha in normal weight, and a positive count is drawn bold
 * in the grade's colour.
 */
@Composable
private fun GradeTag(label: String, rolls: Int, color: Color) {
    Text(
        "$label $rolls",
        color = if (rolls > 0) color else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        fontWeight = if (rolls > 0) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Holds each input in local Compose state and builds an AddQualityTaskRequest only on submit. The
 * request is assembled from trimmed text, chip selections, and numbers converted to Int after
 * validation.
 */
@Composable
private fun NewTaskForm(
    request: AddQualityTaskRequest?,
    creating: Boolean,
    createError: String?,
    onSubmit: (AddQualityTaskRequest) -> Unit,
    onCancel: () -> Unit,
) {
    // Every field is keyed on the same request, so they all reset together. With a null request
    // the defaults are the first fabric type, the AATCC standard, meters, zero rolls and quantity,
    // and thresholds 20 and 25.
    var productName by remember(request) { mutableStateOf(request?.productName.orEmpty()) }
    var productCode by remember(request) { mutableStateOf(request?.productCode.orEmpty()) }
    var productType by remember(request) { mutableStateOf(request?.productType ?: "梭织") }
    var color by remember(request) { mutableStateOf(request?.color.orEmpty()) }
    var vatNumber by remember(request) { mutableStateOf(request?.vatNumber.orEmpty()) }
    var standard by remember(request) { mutableStateOf(request?.standard ?: "four_point_aatcc") }
    var unit by remember(request) { mutableStateOf(request?.unit ?: "米") }
    // Whole-number fields are held as Double, the value type given to KeypadField, and converted
    // to Int only when the request is built.
    var plannedRolls by remember(request) { mutableStateOf(request?.plannedRolls?.toDouble() ?: 0.0) }
    var plannedQty by remember(request) { mutableStateOf(request?.plannedQty ?: 0.0) }
    var levelA by remember(request) { mutableStateOf(request?.levelAThreshold?.toDouble() ?: 20.0) }
    var levelB by remember(request) { mutableStateOf(request?.levelBThreshold?.toDouble() ?: 25.0) }

    // Maps each standard code sent in the request to its chip label. chunked(3) lays the six
    // entries out as two rows of three.
    val standards = listOf(
        "four_point_aatcc" to "美标",
        "four_point_china" to "国标",
        "four_point_jis" to "日标",
        "four_point_eu" to "欧标",
        "ten_point" to "十分制",
        "customer" to "客户标",
    )
    // Each of these must be finite, non-negative, at most Int.MAX_VALUE and whole, so toInt at
    // submit neither truncates nor clamps. For example, 12.5, -1 and 3e9 each fail.
    val rollsValid = listOf(plannedRolls, levelA, levelB).all {
        !it.isInfinite() && !it.isNaN() && it >= 0 && it <= Int.MAX_VALUE && it % 1.0 == 0.0
    }
    // Whitespace-only names are rejected, so the trimmed name sent is never empty. Quantity may be
    // fractional but must be finite and non-negative. levelA must not exceed levelB, since the
    // grades are nested ranges: A 20 with B 25 passes, A 30 with B 25 blocks, and equal values
    // pass.
    val canSubmit = productName.isNotBlank() &&
        !creating &&
        !plannedQty.isInfinite() &&
        !plannedQty.isNaN() &&
        plannedQty >= 0.0 &&
        rollsValid &&
        levelA <= levelB

    // The whole form scrolls as one column rather than having separately scrolling sections.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("新建验布任务", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "散单/临时来布、不走订单时用",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = productName,
            onValueChange = { productName = it },
            label = { Text("产品名称 *") },
            singleLine = true,
            enabled = !creating,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = productCode,
            onValueChange = { productCode = it },
            label = { Text("产品编码") },
            singleLine = true,
            enabled = !creating,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(14.dp))
        Text("布种", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("梭织", "针织", "绸缎", "印花", "牛仔").forEach { t ->
                FilterChip(
                    selected = productType == t,
                    onClick = { productType = t },
                    label = { Text(t) },
                    enabled = !creating,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = color,
                onValueChange = { color = it },
                label = { Text("色号") },
                singleLine = true,
                enabled = !creating,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = vatNumber,
                onValueChange = { vatNumber = it },
                label = { Text("缸号") },
                singleLine = true,
                enabled = !creating,
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(14.dp))
        Text("检验标准", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        // Selecting a chip replaces the current standard, so exactly one code is always chosen.
        standards.chunked(3).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(bottom = 6.dp),
            ) {
                row.forEach { (v, label) ->
                    FilterChip(
                        selected = standard == v,
                        onClick = { standard = v },
                        label = { Text(label) },
                        enabled = !creating,
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text("评级阈值", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(2.dp))
        Text(
            "每百米扣分 ≤ A 值 = A 级，≤ B 值 = B 级，超过 = C 级",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        // Both thresholds feed the levelA ≤ levelB check above, so editing either can enable or
        // disable the submit button.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            KeypadField("A 级阈值", levelA, { levelA = it }, Modifier.weight(1f), enabled = !creating)
            KeypadField("B 级阈值", levelB, { levelB = it }, Modifier.weight(1f), enabled = !creating)
        }

        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            KeypadField("计划匹数", plannedRolls, { plannedRolls = it }, Modifier.weight(1f), enabled = !creating)
            KeypadField("计划数量", plannedQty, { plannedQty = it }, Modifier.weight(1f), enabled = !creating)
        }

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only these two unit strings can be chosen, and the selection is sent unchanged as
            // the request's unit.
            listOf("米", "码").forEach { u ->
                FilterChip(
                    selected = unit == u,
                    onClick = { unit = u },
                    label = { Text(u) },
                    enabled = !creating,
                )
            }
        }

        // The same createError is also shown on the list screen's pending banner, so it stays
        // visible after the form closes.
        createError?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Cancel is disabled while creating, matching the swallowed back key, so the form
            // cannot be left while a request is running.
            OutlinedButton(
                onClick = onCancel,
                enabled = !creating,
                modifier = Modifier.weight(1f).height(50.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text("取消") }
            // Builds the request from the current local values at click time. canSubmit already
            // requires !creating, so the in-progress label is shown only on a disabled button.
            Button(
                onClick = {
                    onSubmit(
                        AddQualityTaskRequest(
                            productName = productName.trim(),
                            productCode = productCode.trim(),
                            productType = productType,
                            color = color.trim(),
                            vatNumber = vatNumber.trim(),
                            plannedRolls = plannedRolls.toInt(),
                            plannedQty = plannedQty,
                            unit = unit,
                            standard = standard,
                            levelAThreshold = levelA.toInt(),
                            levelBThreshold = levelB.toInt(),
                        ),
                    )
                },
                enabled = canSubmit,
                modifier = Modifier.weight(1f).height(50.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (creating) "创建中…" else "创建任务") }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Fills the available space with a centred title, message and one action. It is used for both the
 * load-failure and empty-list cases.
 */
@Composable
private fun StateHint(title: String, message: String, actionLabel: String, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onAction) { Text(actionLabel) }
    }
}
