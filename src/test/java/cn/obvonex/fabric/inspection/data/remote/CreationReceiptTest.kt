/*
 * Tests decodeCreationReceipt on JSON bodies paired with an HTTP status. Code 200 with data
 * decodes the created QualityTask. Code 400 with a non-empty msg and data that holds only
 * writeState not_created throws CreationNotCreated, with the server's msg inside its message.
 * Every other shape listed throws an IllegalStateException that is not CreationNotCreated, and
 * HTTP 502 with an otherwise valid body throws InspectionContractError.
 */
package cn.obvonex.fabric.inspection.data.remote

import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.domain.InspectionContractError
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class CreationReceiptTest {
    /**
     * The HTTP status defaults to 200, so only the final case tests a bad transport status.
     */
    private fun decode(json: String, http: Int = 200) =
        decodeCreationReceipt(http, JsonParser.parseString(json).asJsonObject, QualityTask::class.java)

    @Test
    fun confirmedNotCreatedAndUnconfirmedShapes() {
        assertEquals("QT7", decode("""{"code":200,"msg":"success","data":{"id":7,"sn":"QT7"}}""").sn)
        // This is the only shape accepted as confirmed not created, and it needs the numeric code
        // 400, a non-empty msg and writeState without an id.
        val refused = assertThrows(CreationNotCreated::class.java) {
            decode("""{"code":400,"msg":"品名过长","data":{"writeState":"not_created"}}""")
        }
        assertEquals("服务端已确认未创建：品名过长。请修正后重新提交", refused.message)
        // Anything else leaves the outcome open: never read as "not created".
        listOf(
            """{"code":200,"msg":"success"}""",
            """{"code":"200","data":{"id":7}}""",
            """{"code":400,"msg":"","data":{"writeState":"not_created"}}""",
            """{"code":400,"msg":"品名过长","data":{"writeState":"not_created","id":7}}""",
            """{"code":500,"msg":"服务器繁忙"}""",
        ).forEach { json ->
            assertFalse(json, assertThrows(IllegalStateException::class.java) { decode(json) } is CreationNotCreated)
        }
        // A 502 status fails even when the body would decode, so the HTTP status is checked as
        // well as the body.
        assertThrows(InspectionContractError::class.java) { decode("""{"code":200,"data":{"id":7}}""", http = 502) }
    }
}
