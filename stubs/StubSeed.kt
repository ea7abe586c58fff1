// Stands in for the accounts and preset defect catalogues of the app's REST back end, which can't
// be had here: one company with three users, and the presets the workbench offers.
package cn.obvonex.fabric.inspection.stub

import cn.obvonex.fabric.inspection.data.model.DefectDict

data class StubUser(
    val id: Long,
    val companyId: Long,
    val name: String,
    val mobile: String,
    val email: String,
    val password: String,
    val department: String,
    val permissions: List<String>,
)

/** Every company starts without the inspection module; only a test's call opens it. */
class StubCompany(val id: Long, val name: String, val ownerId: Long, val extraFeatures: MutableSet<String> = mutableSetOf())

object StubSeed {
    const val COMPANY_ID = 101L
    val OWNER = StubUser(11, COMPANY_ID, "王建国", "13800000001", "owner@huajin.example", "Owner@2024", "总经办", emptyList())
    val INSPECTOR = StubUser(12, COMPANY_ID, "李晓梅", "13800000002", "inspector@huajin.example", "Inspect@2024", "质检部", listOf("验布检测"))
    val CLERK = StubUser(13, COMPANY_ID, "张伟", "13800000003", "sales@huajin.example", "Sales@2024", "销售部", listOf("销售订单"))
    val users = listOf(OWNER, INSPECTOR, CLERK)

    fun company() = StubCompany(COMPANY_ID, "绍兴华锦纺织有限公司", OWNER.id)

    // code|name|English name|severity|fixed points (0: scored by length)
    val presets: Map<String, List<DefectDict>> = mapOf(
        "woven" to preset("梭织", 100, "W01|断经|Broken end|major|0", "W02|断纬|Broken pick|major|0", "W03|双纬|Double pick|minor|0",
            "W04|粗节|Slub|minor|0", "W05|油污|Oil stain|major|0", "W06|破洞|Hole|major|4"),
        "knit" to preset("针织", 200, "K01|漏针|Dropped stitch|major|4", "K02|横条|Barre|major|0", "K03|油针|Oil needle line|minor|0",
            "K04|破洞|Hole|major|4", "K05|色花|Uneven dyeing|minor|0"),
        "silk" to preset("绸缎", 300, "S01|抽丝|Snag|minor|0", "S02|并丝|Doubled filament|minor|0", "S03|色档|Shade bar|major|0",
            "S04|污渍|Stain|major|0"),
        "print" to preset("印花", 400, "P01|套色不准|Misregistration|major|0", "P02|渗色|Color bleeding|major|0",
            "P03|漏印|Missing print|major|4", "P04|色点|Color spot|minor|0"),
        "denim" to preset("牛仔", 500, "D01|色差|Shade variation|major|0", "D02|纬斜|Skew|minor|0", "D03|异常竹节|Abnormal slub|minor|0",
            "D04|边疵|Selvedge defect|minor|0"),
    )

    private fun preset(type: String, sortBase: Int, vararg entries: String): List<DefectDict> = entries.mapIndexed { i, line ->
        val (code, name, nameEn, severity, points) = line.split('|')
        DefectDict(code = code, name = name, nameEn = nameEn, applyTo = listOf(type), severity = severity, defaultPoints = points.toInt(), sort = sortBase + i)
    }
}
