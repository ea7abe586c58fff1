/*
 * Holds one defect dictionary entry that Gson fills from the annotated JSON keys, with defaults
 * for absent fields, and derives two flags from its severity and points.
 */
package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * Defect dictionary（缺陷词典）条目。
 *
 * severity 为 minor 或 major；defaultPoints 大于 0 表示固定分值。
 */
data class DefectDict(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("code") val code: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("nameEn") val nameEn: String = "",
    @SerializedName("applyTo") val applyTo: List<String>? = null,
    @SerializedName("severity") val severity: String = "minor",
    @SerializedName("defaultPoints") val defaultPoints: Int = 0,
    @SerializedName("sort") val sort: Int = 0
) {
    /**
     * Compares case-sensitively, so "Major" or any unrecognised severity counts as not major.
     */
    val isMajor: Boolean get() = severity == "major"
    /**
     * Zero, the default, or a negative value gives false.
     */
    val hasFixedPoints: Boolean get() = defaultPoints > 0
}
