/*
 * Identifies a USB printer by name and ids; label shows the ids in hex.
 */
package cn.obvonex.fabric.inspection.data.print

data class UsbPrinterTarget(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val deviceId: Int,
) {
    val label: String get() = "USB ${vendorId.toString(16)}:${productId.toString(16)} · $deviceName"
}
