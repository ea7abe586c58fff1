/*
 * Wraps a single presetKey as a JSON body for Gson.
 */
package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

data class ImportPresetRequest(
    @SerializedName("presetKey")
    val presetKey: String
)
