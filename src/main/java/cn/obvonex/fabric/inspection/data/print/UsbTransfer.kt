/*
 * Helpers for USB printing: exactPrinter confirms that a selection is unambiguous, and
 * sendUsbPayload writes bytes through a UsbOutput and then closes it.
 */
package cn.obvonex.fabric.inspection.data.print

fun exactPrinter(candidates: List<UsbPrinterTarget>, selected: UsbPrinterTarget?): UsbPrinterTarget? =
    selected?.takeIf { chosen -> candidates.count { it == chosen } == 1 }

fun sendUsbPayload(output: UsbOutput, payload: ByteArray, beforeFirstByte: () -> Unit = {}) {
    try {
        require(payload.isNotEmpty()) { "标签数据为空，未发送" }
        check(output.claim()) { "无法独占所选打印接口，未发送标签" }
    } catch (error: Throwable) {
        // Interface not claimed: only the connection is closed
        runCatching { output.close() }
        throw error
    }
    try {
        beforeFirstByte()
        var offset = 0
        val chunkSize = 16 * 1024
        // The payload goes out in 16 KiB chunks, so 40000 bytes are sent as 16384, 16384 and 7232;
        // a short or failed write ends the job as unknown and is never retried.
        while (offset < payload.size) {
            val count = minOf(chunkSize, payload.size - offset)
            val written = try { output.write(payload, offset, count) } catch (error: Exception) {
                throw IllegalStateException("打印结果未知，请核对实际出纸，禁止自动补打", error)
            }
            check(written in 1..count) { "打印数据未完整发送，结果未知；请核对实际出纸，禁止自动补打" }
            offset += written
        }
    } finally { runCatching { output.release() }; runCatching { output.close() } }
}
