package cn.obvonex.fabric.inspection.data.remote

import cn.obvonex.fabric.inspection.domain.InspectionContractError
import com.google.gson.JsonObject

/**
 * Strictly validates a creation response. A confirmed object is decoded and returned. An
 * embedded `400 { writeState: not_created }` with a message throws [CreationNotCreated]
 * carrying the server message. Any other outcome is treated as unconfirmed.
 */
fun <T> decodeCreationReceipt(httpCode: Int, body: JsonObject?, type: Class<T>): T {
    if (httpCode != 200 || body == null) throw InspectionContractError()
    // Code must be a JSON number: the string "200" gives null, and 200.0 gives "200.0", so neither
    // is confirmed.
    val code = body.get("code")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asString
    val message = body.get("msg")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    val data = body.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
    if (
        code == "400" &&
        !message.isNullOrBlank() &&
        data != null &&
        data.keySet() == setOf("writeState") &&
        data.get("writeState").let { it.isJsonPrimitive && it.asJsonPrimitive.isString && it.asString == "not_created" }
    ) {
        throw CreationNotCreated("服务端已确认未创建：$message。请修正后重新提交")
    }
    if (code != "200") throw IllegalStateException(message.takeIf { !it.isNullOrBlank() } ?: "创建结果未获确认，请保留原请求")
    // Code 200 with missing or non-object data is still unconfirmed.
    return data?.let { inspectionGson().fromJson(it, type) } ?: throw InspectionContractError()
}
