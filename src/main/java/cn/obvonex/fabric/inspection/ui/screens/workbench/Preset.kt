package cn.obvonex.fabric.inspection.ui.screens.workbench

/**
 * Every field, count included, is text; equality compares all four.
 */
data class Preset(val key: String, val name: String, val count: String, val desc: String)

// Offered when the defect dictionary is empty; key is what importPreset sends.
val PRESETS = listOf(
    Preset("woven", "梭织", "6 项", "断经、断纬、双纬、粗节、油污、破洞"),
    Preset("knit", "针织", "5 项", "漏针、横条、油针、破洞、色花"),
    Preset("silk", "绸缎", "4 项", "抽丝、并丝、色档、污渍"),
    Preset("print", "印花", "4 项", "套色不准、渗色、漏印、色点"),
    Preset("denim", "牛仔", "4 项", "色差、纬斜、异常竹节、边疵"),
)
