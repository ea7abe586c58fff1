/*
 * Holds one inspected fabric roll as read or written by Gson, with JSON keys fixed by
 * @SerializedName and Kotlin defaults for any field the payload omits. Getters turn the nullable
 * defect list and the grade and status codes into ready-to-show values. The grade mapping sits in
 * the companion object so it can be used without a roll.
 */
package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

data class InspectionRoll(
    @SerializedName("id")           val id: Long = 0L,
    @SerializedName("sn")           val sn: String = "",
    @SerializedName("qualityTaskId") val qualityTaskId: Long = 0L,
    @SerializedName("rollNumber")   val rollNumber: Int = 0,
    @SerializedName("barcode")      val barcode: String = "",

    // Physical measurements
    @SerializedName("lengthM")      val lengthM: Double = 0.0,   // 布长（米）
    @SerializedName("lengthYd")     val lengthYd: Double = 0.0,  // 布长（码）
    @SerializedName("weightKg")     val weightKg: Double = 0.0,  // 重量（公斤）
    @SerializedName("width")        val width: Double = 0.0,     // 幅宽

    // Defects — serialized under the field name "defects"
    @SerializedName("defects")      val defects: List<DefectRecord>? = null,
    @SerializedName("totalPoints")  val totalPoints: Double = 0.0,
    @SerializedName("pointsPer100m") val pointsPer100m: Double = 0.0,
    @SerializedName("pointsPer100y") val pointsPer100y: Double = 0.0,

    // Grade & status
    @SerializedName("grade")        val grade: String = "",
    @SerializedName("status")       val status: String = "",

    // Inspector audit
    @SerializedName("inspectorId")  val inspectorId: Long = 0L,
    @SerializedName("inspectorName") val inspectorName: String = "",
    @SerializedName("ct")           val ct: Long = 0L,
    @SerializedName("ut")           val ut: Long? = null,
    @SerializedName("remark")       val remark: String = "",

    @Transient val hasDefectsField: Boolean = true,
) {
    /**
     * The defects key may be missing or null, so this returns an empty list instead and callers
     * can iterate without a null check.
     */
    val defectList: List<DefectRecord> get() = defects ?: emptyList()

    val gradeLabel: String get() = gradeLabelOf(grade)

    /**
     * An unknown status code passes through unchanged, so "archived" shows as "archived".
     */
    val statusLabel: String get() = when (status) {
        "pending"     -> "待验"
        "in_progress" -> "检验中"
        "completed"   -> "已完成"
        "scrapped"    -> "次品"
        else          -> status
    }

    companion object {
        /**
         * A blank grade (empty or only whitespace) maps to the ungraded label, and any other
         * unmatched code, such as "D", comes back as is.
         */
        fun gradeLabelOf(grade: String): String = when (grade) {
            "A"     -> "A 级"
            "B"     -> "B 级"
            "C"     -> "C 级"
            "scrap" -> "次品"
            else    -> if (grade.isBlank()) "未定等" else grade
        }
    }
}
