package cn.obvonex.fabric.inspection.data.remote

import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer

/**
 * Records whether the roll JSON contained a `defects` field: when present, a null list becomes
 * empty; when absent, defects stay null.
 */
fun inspectionGson(): Gson {
    // The plain Gson decodes inside the adapter, so it does not call itself again.
    val base = Gson()
    return GsonBuilder().registerTypeAdapter(InspectionRoll::class.java, JsonDeserializer { element, _, _ ->
        val roll: InspectionRoll = base.fromJson(element, InspectionRoll::class.java)
        val hasDefects = element.asJsonObject.has("defects")
        // Example: {"defects":null} gives an empty list with hasDefects true, and {} gives null
        // with false.
        roll.copy(defects = if (hasDefects) roll.defects ?: emptyList() else null, hasDefectsField = hasDefects)
    }).create()
}
