/*
 * Reads import counts from JSON; any key missing from the response stays 0 through the defaults.
 */
package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

data class ImportPresetResult(
    @SerializedName("added")
    val added: Int = 0,
    @SerializedName("skipped")
    val skipped: Int = 0,
    @SerializedName("total")
    val total: Int = 0
)
