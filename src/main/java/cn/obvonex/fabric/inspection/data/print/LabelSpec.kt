/*
 * Holds label dimensions in millimeters and converts width and height into printer dots by
 * multiplying by dotsPerMm.
 */
package cn.obvonex.fabric.inspection.data.print

/** 标签物理规格。默认 40×60mm、8 点/mm、间隙 2mm。 */
data class LabelSpec(
    val widthMm: Int = 40,
    val heightMm: Int = 60,
    val dotsPerMm: Int = 8,        // 每毫米点数
    val gapMm: Int = 2,            // 标签间隙
    val copies: Int = 1,
) {
    val widthDots get() = widthMm * dotsPerMm
    val heightDots get() = heightMm * dotsPerMm
}
