package cn.obvonex.fabric.inspection.ui.screens.records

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.ui.screens.report.ReportScreen

@Composable
fun RecordsScreen(viewModel: RecordsViewModel = hiltViewModel()) {
    val ui by viewModel.ui.collectAsState()
    val selected = ui.selected
    // Keyed on the open task, so opening another task starts on its roll list, not its report.
    var showReport by remember(selected) { mutableStateOf(false) }

    when {
        selected != null && showReport ->
            ReportScreen(task = selected, rolls = ui.rolls, companyName = ui.companyName, onBack = { showReport = false })
        selected != null ->
            RecordDetail(selected, ui, viewModel, onReport = { showReport = true })
        else -> Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("验布记录", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    if (ui.companyName.isNotBlank()) {
                        Text(ui.companyName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = viewModel::refresh, enabled = !ui.loading) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新")
                }
            }
            Spacer(Modifier.height(16.dp))

            Box(Modifier.fillMaxSize()) {
                when {
                    ui.loading && ui.tasks.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    ui.error != null && ui.tasks.isEmpty() ->
                        RecordsHint("加载失败", ui.error ?: "请检查车间网络后重试", "重试", viewModel::refresh, Modifier.align(Alignment.Center))
                    ui.tasks.isEmpty() ->
                        RecordsHint("暂无验布记录", "验布任务会出现在这里", "刷新", viewModel::refresh, Modifier.align(Alignment.Center))
                    else -> {
                        val tasks: List<Any?> = ui.tasks
                        val itemKey = RecordsScreenItemKey({ (it as QualityTask).id }, tasks)
                        val itemContent = RecordsScreenItemContent(tasks, viewModel)
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(
                                count = tasks.size,
                                key = { index -> itemKey(index)!! },
                                contentType = RecordsScreenItemContentType(RecordsScreenDefaultContentType, tasks),
                            ) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RecordDetail(
    task: QualityTask,
    ui: RecordsViewModel.UiState,
    viewModel: RecordsViewModel,
    onReport: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = viewModel::back) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Spacer(Modifier.width(4.dp))
            Column(Modifier.weight(1f)) {
                Text(task.sn, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    task.productName.ifBlank { "未命名产品" } +
                        (if (task.productCode.isBlank()) "" else "  ·  ${task.productCode}"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The report reads the loaded rolls, so it opens only once they are in.
            Button(onClick = onReport, enabled = !ui.loadingRolls && ui.rollsError == null) { Text("验布报告") }
        }
        Spacer(Modifier.height(16.dp))

        Box(Modifier.fillMaxSize()) {
            when {
                ui.loadingRolls -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                ui.rollsError != null ->
                    RecordsHint("加载失败", ui.rollsError, "重试", viewModel::retryRolls, Modifier.align(Alignment.Center))
                ui.rolls.isEmpty() ->
                    Text("暂无验布明细", Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> {
                    val rolls: List<Any?> = ui.rolls
                    val itemKey = RecordDetailItemKey({ (it as InspectionRoll).id }, rolls)
                    val itemContent = RecordDetailItemContent(rolls)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            count = rolls.size,
                            key = { index -> itemKey(index)!! },
                            contentType = RecordDetailItemContentType(RecordDetailDefaultContentType, rolls),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun RollDetailRow(roll: InspectionRoll) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("第 ${roll.rollNumber} 匹", fontWeight = FontWeight.Bold, modifier = Modifier.width(72.dp))
            Text("%.2f 米".format(roll.lengthM), modifier = Modifier.weight(1f))
            Text(if (roll.weightKg > 0) "%.2f kg".format(roll.weightKg) else "- kg", modifier = Modifier.weight(1f))
            Text("疵点 ${roll.defectList.size}", modifier = Modifier.weight(1f))
            Text("扣分 %.1f".format(roll.totalPoints), modifier = Modifier.weight(1f))
            Text(roll.gradeLabel, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
            Text(roll.statusLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun RecordsHint(title: String, message: String, action: String, onAction: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onAction) { Text(action) }
    }
}
