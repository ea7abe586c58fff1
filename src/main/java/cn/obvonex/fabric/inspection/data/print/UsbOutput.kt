/*
 * Abstracts claim, write, release and close, so sendUsbPayload needs no UsbDeviceConnection.
 */
package cn.obvonex.fabric.inspection.data.print

interface UsbOutput {
    fun claim(): Boolean
    fun write(bytes: ByteArray, offset: Int, count: Int): Int
    fun release()
    fun close()
}
