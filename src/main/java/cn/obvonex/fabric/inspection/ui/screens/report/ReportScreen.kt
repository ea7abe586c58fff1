/*
 * Shows a fabric inspection report for one task: a toolbar with three style chips and a print
 * button sits above a WebView that renders an HTML page built from the task and its rolls. The
 * chosen style is kept as a string in remembered state, and changing it, or the task, rolls or
 * company name, rebuilds the HTML. The AndroidView update block then loads that HTML into the
 * WebView. The WebView made in the factory is kept in state so the print button can send it to the
 * system print service as an A4 job. The HTML itself comes from plain string templates, with small
 * helpers that escape text, format numbers and pick Chinese or bilingual labels.
 */
package cn.obvonex.fabric.inspection.ui.screens.report

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 验布报告：样式切换（简洁 / 详细 / 双语）+ WebView 渲染 HTML + 系统打印。
 */
@Composable
fun ReportScreen(
    task: QualityTask,
    rolls: List<InspectionRoll>,
    companyName: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The chips only ever set the three strings in the trailing comment. buildReportHtml adds
    // English only for "bilingual" and hides the defect tables only for "summary".
    var mode by remember { mutableStateOf("detail") } // summary | detail | bilingual
    // Keyed on all four inputs, so the HTML is rebuilt only when one of them changes, not on every
    // recomposition. The report date inside it is therefore the date of the last rebuild, not the
    // moment of printing.
    val html = remember(task, rolls, companyName, mode) {
        buildReportHtml(task, rolls, companyName, mode)
    }
    // 保存 WebView 引用以供打印
    var webView by remember { mutableStateOf<WebView?>(null) }

    Column(modifier = Modifier.fillMaxSize()) {
        // 顶部工具条：样式切换 + 打印
        Surface(
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
                Spacer(Modifier.width(4.dp))
                // This is plain Compose text, so task.sn is shown unescaped here; inside the HTML
                // it always goes through esc.
                Text("验布报告 · ${task.sn}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(16.dp))
                FilterChip(selected = mode == "summary", onClick = { mode = "summary" }, label = { Text("简洁") })
                Spacer(Modifier.width(6.dp))
                FilterChip(selected = mode == "detail", onClick = { mode = "detail" }, label = { Text("详细") })
                Spacer(Modifier.width(6.dp))
                FilterChip(selected = mode == "bilingual", onClick = { mode = "bilingual" }, label = { Text("双语") })
                // The weighted spacer takes all leftover width, which pushes the print button to
                // the far end of the row.
                Spacer(Modifier.weight(1f))
                // Until the factory has run and stored the WebView, webView is null and the let
                // block is skipped, so a tap does nothing.
                Button(onClick = {
                    webView?.let { wv ->
                        printReport(context, wv, task.sn)
                    }
                }) { Icon(Icons.Default.Print, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)); Text("打印") }
            }
        }
        // WebView 渲染报告
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = false   // 报告为内联 HTML，不启用 JS
                    settings.builtInZoomControls = true
                    settings.displayZoomControls = false
                    // The stored reference is the same instance that the update block below fills
                    // with html, so printing always uses the view the user sees.
                    webView = this
                }
            },
            update = { wv ->
                wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/** 把 WebView 内容送系统打印（ISO A4） */
private fun printReport(context: Context, webView: WebView, sn: String) {
    // The same name is given to both the print adapter and the print job.
    val jobName = "验布报告-$sn"
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    // The adapter is made from whatever the WebView holds at tap time, so the printout follows the
    // report style last loaded into it.
    val printAdapter = webView.createPrintDocumentAdapter(jobName)
    // Only the media size is preset to ISO A4; all other print attributes stay at their defaults
    // in the system print dialog.
    printManager.print(
        jobName,
        printAdapter,
        PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .build()
    )
}

// ─────────────────────────────── HTML 渲染 ───────────────────────────────

private fun esc(s: Any?): String = (s?.toString() ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
/**
 * Builds the pattern from n, for example fx(3.14159, 2) uses "%.2f" and gives "3.14".
 * String.format uses the default locale.
 */
private fun fx(d: Double, n: Int): String = "%.${n}f".format(d)
/** Double → 视觉字符串：整数省略小数点 */
private fun numStr(d: Double): String = if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()

/**
 * Thresholds of zero or below fall back to 20 and 25. For example, levelAThreshold 0 with
 * levelBThreshold 28 gives "A≤20、B≤28 分/百米".
 */
private fun reportStandardName(task: QualityTask, bi: Boolean): String {
    val a = if (task.levelAThreshold > 0) task.levelAThreshold else 20
    val b = if (task.levelBThreshold > 0) task.levelBThreshold else 25
    val pointText = if (bi) " pts per 100m" else " 分/百米"
    val ab = if (bi) "A≤$a / B≤$b$pointText" else "A≤$a、B≤$b$pointText"

    /** 标准名：(中文, 英文) */
    data class Std(val cn: String, val en: String)

    // Any code other than the two listed, including a blank one, gets the ASTM name. "customer"
    // uses standardRemark for both languages, so a bilingual report shows the remark twice, around
    // the slash.
    val std = when (task.standard) {
        "four_point_china" -> Std("中国四分制 (GB/T 24117)", "China 4-Point (GB/T 24117)")
        "customer" -> Std(task.standardRemark.ifBlank { "客户标准" }, task.standardRemark.ifBlank { "Customer Standard" })
        else -> Std("美标四分制 (ASTM D5430 / 4-Point)", "ASTM 4-Point System")
    }
    // The result is not escaped here; info escapes it when it is placed in the key-value grid.
    return if (bi) "${std.cn} / ${std.en}（$ab）" else "${std.cn}（$ab）"
}

/**
 * Known grade codes map to fixed labels. Any other code is escaped and shown as it is, and a blank
 * grade shows "-". The same value picks the g-A, g-B, g-C or g-scrap colour class in the summary
 * table.
 */
private fun gradeCn(bi: Boolean, grade: String): String {
    val m = if (bi) mapOf("A" to "A 级 Grade A", "B" to "B 级 Grade B", "C" to "C 级 Grade C", "scrap" to "次品 Reject")
    else mapOf("A" to "A 级", "B" to "B 级", "C" to "C 级", "scrap" to "次品")
    return m[grade] ?: esc(grade.ifBlank { "-" })
}

/**
 * Points per 100 length units, for example 18 points over 60 gives 100 × 0.3 = 30.0. A length of
 * zero or less returns 0.0 instead of dividing by it.
 */
private fun per100(r: InspectionRoll): Double = if (r.lengthM > 0) 100 * (r.totalPoints / r.lengthM) else 0.0

/**
 * Unknown sides are escaped and shown as given, and a blank side shows "-".
 */
private fun sideCn(bi: Boolean, side: String): String = when (side) {
    "right" -> if (bi) "右 R" else "右"
    "left" -> if (bi) "左 L" else "左"
    "center" -> if (bi) "中 C" else "中"
    else -> esc(side.ifBlank { "-" })
}

/**
 * The URL is escaped because it sits inside a double-quoted src attribute. A blank URL renders a
 * plain "-" cell instead of an image.
 */
private fun defectImageHtml(imageUrl: String): String =
    if (imageUrl.isNotBlank()) """<img class="defect-img" src="${esc(imageUrl)}" />""" else "-"

/**
 * For example, t(true, "位置", "Position") gives "位置 / Position", while t(false, …) gives just "位置".
 */
private fun t(bi: Boolean, zh: String, en: String): String = if (bi) "$zh / $en" else zh
/**
 * Only the value is escaped, and blank values show "-". The label goes in raw, and every caller
 * here passes a fixed label from t.
 */
private fun info(label: String, value: String): String =
    """<div class="kv"><span class="k">$label</span><span class="v">${esc(value.ifBlank { "-" })}</span></div>"""

/**
 * 拼装报告 HTML 字符串。
 */
private fun buildReportHtml(task: QualityTask, rolls: List<InspectionRoll>, companyName: String, mode: String): String {
    // bi switches every label produced by t, gradeCn and sideCn to the Chinese-plus-English form.
    val bi = mode == "bilingual"
    // Only "summary" drops the per-roll defect tables; "bilingual" shows them like "detail".
    val detail = mode != "summary"
    // Company name and unit are escaped once here and then used as they are in every template
    // below. A blank unit falls back to 米.
    val cn = esc(companyName); val unit = esc(task.unit.ifBlank { "米" })
    // Only rolls with status "completed" feed the counts, totals, summary rows and defect details;
    // rolls in any other status appear nowhere in the report.
    val done = rolls.filter { it.status == "completed" }
    val totalLen = done.sumOf { it.lengthM }
    // A roll whose grade is none of A, B, C or scrap is counted in done.size but in none of these
    // four counts.
    val ca = done.count { it.grade == "A" }; val cb = done.count { it.grade == "B" }
    val cc = done.count { it.grade == "C" }; val cs = done.count { it.grade == "scrap" }
    // The (A+B) share of completed rolls with one decimal: 3 A and 2 B out of 8 rolls gives 5 ×
    // 100 / 8 = 62.5. With no completed rolls the rate is "0.0" instead of dividing by zero.
    val passRate = if (done.isNotEmpty()) fx((ca + cb) * 100.0 / done.size, 1) else "0.0"
    // The pattern gives year/month/day with no zero padding on month or day.
    val nowDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/M/d"))

    // 汇总行
    val rows = done.joinToString("") { r ->
        """<tr>
        <td>${r.rollNumber}</td>
        <td>${fx(r.lengthM, 2)}</td>
        <td>${if (r.weightKg > 0) fx(r.weightKg, 2) else "-"}</td>
        <td>${if (r.width > 0) numStr(r.width) else "-"}</td>
        <td>${r.defectList.size}</td>
        <td>${numStr(r.totalPoints)}</td>
        <td>${fx(per100(r), 1)}</td>
        <td class="g g-${esc(r.grade)}">${gradeCn(bi, r.grade)}</td>
      </tr>"""
    }
    // 详细页：每匹带 defect 小表
    val detailBlock = if (detail) done.joinToString("") { r ->
        if (r.defectList.isEmpty()) """<div class="droll"><div class="droll-h">${t(bi, "第","Roll")} ${r.rollNumber} ${if (bi) "" else "匹"} · ${gradeCn(bi, r.grade)} · ${t(bi,"无疵点","No defects")}</div></div>"""
        else {
            // Defects are numbered from 1 in list order. The name falls back to the defect code
            // and then to "-", the position gets two decimals plus the task unit, and the length
            // is shown in cm.
            val drows = r.defectList.mapIndexed { i, d ->
                """<tr>
          <td>${(i+1)}</td>
          <td>${esc(d.defectName.ifBlank { d.defectCode }.ifBlank { "-" })}</td>
          <td>${fx(d.position, 2)} $unit</td>
          <td>${numStr(d.lengthCm)} cm</td>
          <td>${defectImageHtml(d.imageUrl)}</td>
          <td>${sideCn(bi, d.side)}</td>
          <td>${d.points}</td>
          <td>${esc(d.remark)}</td>
        </tr>"""
            }.joinToString("")
            """<div class="droll">
          <div class="droll-h">${t(bi,"第","Roll")} ${r.rollNumber} ${if (bi) "" else "匹"} · ${gradeCn(bi, r.grade)} · ${fx(r.lengthM, 2)}$unit · ${t(bi,"累计扣分","Total pts")} ${numStr(r.totalPoints)}</div>
          <table class="dtable">
            <thead><tr><th>#</th><th>${t(bi,"疵点","Defect")}</th><th>${t(bi,"位置","Position")}</th><th>${t(bi,"长度","Length")}</th><th>${t(bi,"照片","Photo")}</th><th>${t(bi,"横向","Side")}</th><th>${t(bi,"扣分","Pts")}</th><th>${t(bi,"备注","Remark")}</th></tr></thead>
            <tbody>$drows</tbody>
          </table>
        </div>"""
        }
    } else ""

    // The bilingual title appends the English heading after the Chinese one, and the same title
    // fills both the page title tag and the header.
    val title = if (bi) "面料检验报告 FABRIC INSPECTION REPORT" else "面料检验报告"
    val sn = esc(task.sn)
    // With no completed rolls, rows is empty, so one grey placeholder row spanning all eight
    // columns keeps the table from being empty.
    val nRows = if (rows.isBlank()) """<tr><td colspan="8" style="color:#909399;">${t(bi,"暂无已完成验布卷","No completed rolls")}</td></tr>""" else rows

    // On screen the .page block is sized 794 by 1123 px. The print media rules remove the shadow,
    // fixed size and grey background and try to keep each roll's defect block on one page. The
    // company line appears only when the escaped name is not blank, and the defect section only
    // when detail is true.
    return """<!DOCTYPE html><html lang="zh-CN"><head><meta charset="utf-8"/>
<title>$title $sn</title>
<style>
  * { box-sizing: border-box; }
  body { font-family: -apple-system,"PingFang SC","Microsoft YaHei",sans-serif; color:#303133; margin:0; background:#f5f5f5; }
  .page { width: 794px; min-height: 1123px; margin: 16px auto; background:#fff; padding: 40px 48px; box-shadow:0 2px 12px rgba(0,0,0,.1); }
  .rpt-head { text-align:center; border-bottom:2px solid #303133; padding-bottom:14px; margin-bottom:18px; }
  .rpt-company { font-size:15px; color:#606266; }
  .rpt-title { font-size:22px; font-weight:700; margin:6px 0 2px; letter-spacing:1px; }
  .rpt-sn { font-size:12px; color:#909399; }
  .kvs { display:flex; flex-wrap:wrap; margin:0 -8px 14px; }
  .kv { width:33.33%; padding:4px 8px; font-size:13px; display:flex; }
  .kv .k { color:#909399; min-width:56px; }
  .kv .v { color:#303133; font-weight:500; }
  .sum { display:flex; gap:10px; margin:12px 0 18px; }
  .sum-box { flex:1; text-align:center; border:1px solid #ebeef5; border-radius:6px; padding:10px 0; }
  .sum-box .n { font-size:22px; font-weight:700; }
  .sum-box .l { font-size:12px; color:#909399; margin-top:2px; }
  table { width:100%; border-collapse:collapse; font-size:13px; }
  th,td { border:1px solid #dcdfe6; padding:7px 6px; text-align:center; }
  th { background:#f5f7fa; font-weight:600; }
  .g { font-weight:700; }
  .g-A { color:#67C23A; } .g-B { color:#E6A23C; } .g-C { color:#F56C6C; } .g-scrap { color:#909399; }
  .sec-title { font-size:14px; font-weight:700; margin:22px 0 8px; padding-left:8px; border-left:3px solid #7c4dff; }
  .droll { margin-bottom:14px; }
  .droll-h { font-size:13px; font-weight:600; background:#f5f7fa; padding:6px 10px; border-radius:4px; }
  .dtable { margin-top:4px; font-size:12px; }
  .dtable th,.dtable td { padding:5px 6px; }
  .defect-img { width:56px; height:42px; object-fit:cover; border:1px solid #dcdfe6; border-radius:3px; }
  .rpt-foot { display:flex; justify-content:space-between; margin-top:36px; font-size:13px; color:#606266; }
  @media print { body{background:#fff;} .page{box-shadow:none; margin:0; width:auto; min-height:auto; padding:24px;} .droll{page-break-inside:avoid;} }
</style></head>
<body>
<div class="page">
  <div class="rpt-head">
    ${if (cn.isNotBlank()) """<div class="rpt-company">$cn</div>""" else ""}
    <div class="rpt-title">$title</div>
    <div class="rpt-sn">${t(bi,"报告单号","Report No.")}：$sn ｜ ${t(bi,"出具日期","Date")}：$nowDate</div>
  </div>
  <div class="kvs">
    ${info(t(bi,"产品","Item"), task.productName)}
    ${info(t(bi,"货号","Art. No."), task.productCode)}
    ${info(t(bi,"颜色","Color"), task.color)}
    ${info(t(bi,"缸号","Lot No."), task.vatNumber)}
    ${info(t(bi,"客户","Customer"), task.clientName)}
    ${info(t(bi,"检验标准","Standard"), reportStandardName(task, bi))}
    ${info(t(bi,"检验员","Inspector"), task.assignedName)}
    ${info(t(bi,"计划","Planned"), "${task.plannedRolls}${if (bi) " rolls / " else " 匹 / "}${numStr(task.plannedQty)} $unit")}
    ${info(t(bi,"单位","Unit"), unit)}
  </div>
  <div class="sum">
    <div class="sum-box"><div class="n">${done.size}</div><div class="l">${t(bi,"已验匹数","Rolls")}</div></div>
    <div class="sum-box"><div class="n">${fx(totalLen,1)}</div><div class="l">${t(bi,"已验${unit}数","Total $unit")}</div></div>
    <div class="sum-box"><div class="n" style="color:#67C23A;">$passRate%</div><div class="l">${t(bi,"合格率(A+B)","Pass (A+B)")}</div></div>
    <div class="sum-box"><div class="n">${ca}/${cb}/${cc}/${cs}</div><div class="l">A/B/C/${t(bi,"次","Rej")}</div></div>
  </div>
  <table>
    <thead><tr><th>${t(bi,"匹号","Roll")}</th><th>${t(bi,"长度","Length")}($unit)</th><th>${t(bi,"重量","Weight")}(kg)</th><th>${t(bi,"门幅","Width")}(cm)</th><th>${t(bi,"疵点数","Defects")}</th><th>${t(bi,"累计扣分","Points")}</th><th>${t(bi,"每百米扣分","Pts/100m")}</th><th>${t(bi,"评级","Grade")}</th></tr></thead>
    <tbody>$nRows</tbody>
  </table>
  ${if (detail) """<div class="sec-title">${t(bi,"疵点明细","Defect Details")}</div>$detailBlock""" else ""}
  <div class="rpt-foot">
    <div>${t(bi,"检验员","Inspector")}：____________________</div>
    <div>${t(bi,"审核","Approved")}：____________________</div>
    <div>${t(bi,"日期","Date")}：$nowDate</div>
  </div>
</div>
</body></html>"""
}
