package cn.obvonex.fabric.inspection.ui.screens.workbench

/**
 * Every field, count included, is text; equality compares all four.
 */
private data class Preset(val key: String, val name: String, val count: String, val desc: String)
