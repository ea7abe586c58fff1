/*
 * Holds one defect as Gson reads or writes it in JSON, with each key named explicitly by
 * SerializedName.
 */
package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also adds a no-argument constructor. Gson skips the
 * transient localImageUri when writing or reading, so it stays local.
 */
data class DefectRecord(
    @SerializedName("defectCode")
    val defectCode: String = "",
    @SerializedName("defectName")
    val defectName: String = "",
    @SerializedName("position")
    val position: Double = 0.0,
    @SerializedName("lengthCm")
    val lengthCm: Double = 0.0,

    @SerializedName("points")
    val points: Int = 0,
    @SerializedName("side")
    val side: String = "center",
    @SerializedName("imageUrl")
    val imageUrl: String = "",
    @SerializedName("remark")
    val remark: String = "",
    @SerializedName("timestamp")
    val timestamp: Long = 0L,
    @Transient
    val localImageUri: String = ""
)
