/*
 * Draws one inspection roll's label onto a white ARGB bitmap whose size comes from a LabelSpec.
 * render stacks text lines from the top using a running baseline y, then draws a bordered grade
 * box and a Code128 barcode with its caption. The text uses task fields (serial, product, color,
 * vat) and roll fields (roll number, length, weight, width, defects, points, grade). If barcode
 * encoding fails, only the barcode and its caption are left out.
 */
package cn.obvonex.fabric.inspection.data.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/**
 * 把面料卷标签渲染成位图：品名/色号/缸号/匹号/米数/重量/等级 + Code128 序列号。
 */
object LabelRenderer {

    /**
     * With the default spec the bitmap is 320×480 dots. Only widthDots and heightDots are read
     * here.
     */
    fun render(task: QualityTask, roll: InspectionRoll, spec: LabelSpec = LabelSpec()): Bitmap {
        val w = spec.widthDots
        val h = spec.heightDots
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val pad = 14f
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 30f; isFakeBoldText = true }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 23f }
        val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 19f }
        val gradePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 60f; isFakeBoldText = true }

        // y is the baseline of the next text line, and each drawn line advances it, so the blocks
        // below depend on what was drawn above.
        var y = pad + 22f
        canvas.drawText(task.sn, pad, y, titlePaint)                       // 序列号(最醒目)
        y += 30f
        // Falls back to the product code when the name is blank, then to a dash when both are
        // blank.
        val prod = task.productName.ifBlank { task.productCode }.ifBlank { "—" }
        canvas.drawText(ellipsize(prod, 15), pad, y, bodyPaint)
        y += 28f

        // This line is drawn only if color or vat is non-blank. When both are blank, y is not
        // advanced and the lines below move up by 28.
        listOfNotNull(task.color.takeIf { it.isNotBlank() }, task.vatNumber.takeIf { it.isNotBlank() }?.let { "缸 $it" })
            .joinToString("   ").takeIf { it.isNotBlank() }?.let {
                canvas.drawText(it, pad, y, bodyPaint); y += 28f
            }
        canvas.drawText("第 ${roll.rollNumber} 匹", pad, y, bodyPaint); y += 28f

        canvas.drawText("长 ${fmt(roll.lengthM)}米   重 ${fmt(roll.weightKg)}kg", pad, y, smallPaint); y += 22f
        // A width of 0 or less leaves out the width segment entirely.
        val widthText = if (roll.width > 0) "门幅 ${fmt(roll.width)}cm   " else ""
        canvas.drawText("${widthText}疵点 ${roll.defectList.size}   扣 ${roll.totalPoints.toInt()}分", pad, y, smallPaint); y += 24f
        y += 8f

        // 等级框(右侧大字)
        val gradeLabel = InspectionRoll.gradeLabelOf(roll.grade)
        val boxRight = w - pad
        val boxLeft = pad
        val boxTop = y
        val boxBottom = y + 70f
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 3f }
        canvas.drawRoundRect(RectF(boxLeft, boxTop, boxRight, boxBottom), 8f, 8f, boxPaint)
        canvas.drawText("等级", boxLeft + 12f, boxTop + 28f, smallPaint)
        // Measuring the grade text right-aligns it 14 dots inside the box's right edge.
        val gw = gradePaint.measureText(gradeLabel)
        canvas.drawText(gradeLabel, boxRight - gw - 14f, boxBottom - 14f, gradePaint)
        y = boxBottom + 16f

        // 条码(底部居中)
        val code = roll.sn.ifBlank { task.sn }
        val barW = w - 2 * pad
        val barH = 60
        val bc = barcode(code, barW.toInt(), barH)
        if (bc != null) {
            val bx = pad
            // Normally the barcode sits 26 dots above the bottom to leave room for the caption:
            // 480 - 60 - 26 = 394. It is pushed lower whenever the text above already reaches past
            // that point.
            val by = (h - barH - 26f).coerceAtLeast(y)
            canvas.drawBitmap(bc, bx, by, null)
            canvas.drawText(code, bx, by + barH + 20f, smallPaint)
        }
        return bmp
    }

    /**
     * Any exception from encoding yields null. The matrix is copied pixel by pixel into a bitmap
     * of the requested size.
     */
    private fun barcode(data: String, widthPx: Int, heightPx: Int): Bitmap? = try {
        val m = MultiFormatWriter().encode(data, BarcodeFormat.CODE_128, widthPx, heightPx)
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        for (x in 0 until widthPx) for (y in 0 until heightPx) {
            bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)   // 黑白像素
        }
        bmp
    } catch (e: Exception) { null }

    /**
     * Keeps the first max characters and appends an ellipsis, e.g. a 20-character name becomes 15
     * characters plus "…".
     */
    private fun ellipsize(s: String, max: Int) = if (s.length > max) s.take(max) + "…" else s
    /**
     * Whole values print without decimals (12.0 → "12"), and others print with one decimal (12.34
     * → "12.3").
     */
    private fun fmt(d: Double) = if (d == d.toLong().toDouble()) d.toLong().toString() else "%.1f".format(d)
}
