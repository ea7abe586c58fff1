/*
 * Finds attached USB printers and sends one bitmap to a chosen printer as a TSPL label job.
 * printers() lists the candidates. printBitmap checks the selection against a fresh list, asks for
 * permission if needed and opens the device. It then turns the bitmap into bytes with buildTspl
 * and passes them to sendUsbPayload through a UsbOutput adapter over the connection. Just before
 * the first byte is written, a flag is committed to private preferences, and needsPaperCheck reads
 * it back.
 */
package cn.obvonex.fabric.inspection.data.print

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UsbLabelPrinter @Inject constructor(@param:ApplicationContext private val context: Context) {

    companion object {
        private const val ACTION_USB_PERMISSION = "cn.obvonex.fabric.inspection.USB_PERMISSION"
        private const val KEY_RESULT_UNKNOWN = "resultUnknown"
    }

    /**
     * Keeps only devices with exactly one printer-class interface that has a single bulk OUT
     * endpoint; printBitmap later relies on that same uniqueness.
     */
    fun printers(): List<UsbPrinterTarget> = usbManager.deviceList.values.filter { device ->
        device.interfaces().count { intf -> intf.output() != null } == 1
    }.map { it.target() }

    /**
     * Calls on this singleton run one at a time, and every failure, including the checks below, is
     * returned as a failed Result rather than thrown.
     */
    @Synchronized
    fun printBitmap(bitmap: Bitmap, spec: LabelSpec, copies: Int, selected: UsbPrinterTarget?): Result<Unit> = runCatching {
        require(copies in 1..99) { "打印份数无效" }
        val target = exactPrinter(printers(), selected) ?: error("所选打印机未连接或目标不唯一，请重新选择；未发送标签")
        // The device is looked up again by all four target fields; if it is gone or matches twice,
        // nothing is sent.
        val device = usbManager.deviceList.values.filter { device -> device.target() == target }.singleOrNull() ?: error("所选打印机已断开，未发送标签")
        // Without permission, the request is made and the call fails at once; the job is not
        // queued, so printing must be started again after approval.
        if (!usbManager.hasPermission(device)) {
            val intent = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            usbManager.requestPermission(device, intent)
            error("已请求 USB 权限，未发送标签；授权后请再次核对并手动打印")
        }

        val printInterface = device.interfaces().filter { intf -> intf.output() != null }.singleOrNull() ?: error("所选打印接口不唯一，未发送标签")
        val outputEndpoint = printInterface.output() ?: error("打印机无唯一 BULK 输出端点，未发送标签")
        val connection = usbManager.openDevice(device) ?: error("无法打开所选 USB 打印机连接，未发送标签")
        val adapter = object : UsbOutput {
            override fun claim() = connection.claimInterface(printInterface, true)
            // Each chunk write waits up to 5000 ms; a negative bulkTransfer result fails the count
            // check in sendUsbPayload.
            override fun write(bytes: ByteArray, offset: Int, count: Int) = connection.bulkTransfer(outputEndpoint, bytes, offset, count, 5000)
            override fun release() { connection.releaseInterface(printInterface) }
            override fun close() = connection.close()
        }
        // The payload is built before the interface is claimed; if conversion throws, the open
        // connection is closed here because sendUsbPayload never receives it.
        val payload = try { buildTspl(bitmap, spec, copies) } catch (error: Exception) { connection.close(); throw error }
        // Mark the job as uncertain before any byte reaches the printer
        sendUsbPayload(adapter, payload) {
            check(state.edit().putBoolean(KEY_RESULT_UNKNOWN, true).commit()) { "无法保存打印状态，未发送标签" }
        }
    }

    private fun buildTspl(bmp: Bitmap, spec: LabelSpec, copies: Int): ByteArray {
        // Rows are packed one bit per pixel, most significant bit first, and padded to whole
        // bytes: a 203-pixel width gives (203+7)/8 = 26 bytes per row, and pixel x=10 uses mask
        // 128 ushr 2 = 32 in byte 1.
        val widthBytes = (bmp.width + 7) / 8
        val bitmap = ByteArray(widthBytes * bmp.height)
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
            val pixel = bmp.getPixel(x, y)
            val gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
            // Light pixels set their bit, dark pixels stay 0
            if (gray >= 128) bitmap[y * widthBytes + (x ushr 3)] = (bitmap[y * widthBytes + (x ushr 3)].toInt() or (128 ushr (x and 7))).toByte()
        }
        val commands = buildString {
            append("SIZE ${spec.widthMm} mm,${spec.heightMm} mm\r\n")
            append("GAP ${spec.gapMm} mm,0 mm\r\n")
            append("DIRECTION 1\r\n")
            append("DENSITY 10\r\n")
            append("CLS\r\n")
            append("BITMAP 0,0,$widthBytes,${bmp.height},0,")
        }.toByteArray(Charsets.US_ASCII)
        // The raw bitmap bytes follow the BITMAP header directly, then the PRINT command with the
        // copy count.
        return commands + bitmap + "\r\nPRINT ${copies.coerceAtLeast(1)},1\r\n".toByteArray(Charsets.US_ASCII)
    }

    private val usbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private fun UsbDevice.target() = UsbPrinterTarget(deviceName, vendorId, productId, deviceId)
    private fun UsbDevice.interfaces() = (0 until interfaceCount).map(::getInterface).filter { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
    private fun UsbInterface.output() = (0 until endpointCount).map(::getEndpoint).singleOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
    /**
     * Reports the flag committed just before a job's first byte, which marks output that may need
     * checking by hand.
     */
    fun needsPaperCheck(): Boolean = state.getBoolean(KEY_RESULT_UNKNOWN, false)

    private val state get() = context.getSharedPreferences("inspection_usb_job_v1", Context.MODE_PRIVATE)
}
