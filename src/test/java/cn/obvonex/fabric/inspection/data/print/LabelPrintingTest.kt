/*
 * Prints a completed roll's label from start to finish. The stub is seeded with a task, a roll and
 * the roll's completion. A printer-class USB device with one bulk endpoint is registered with
 * Robolectric's UsbManager shadow, then the inspector signs in and opens the roll. The first
 * print, without permission, must stop before any interface is claimed. Once permission is
 * granted, the Printer shadow records the connection the app claims, and the bytes written to it
 * are read back and checked against the expected header, bitmap size and print command.
 */
package cn.obvonex.fabric.inspection.data.print

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.inspection.StubbedApp
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.stub.StubSeed
import java.io.PipedOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/** The label of a completed roll, printed from the workbench on a USB printer (Robolectric's USB shadows). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LabelPrintingTest.Printer::class])
class LabelPrintingTest {
    @get:Rule val app = StubbedApp()

    /**
     * Robolectric's connection, remembered when claimed. Its release also closes the reading end, which drops
     * bytes not yet read: here release ends the stream instead, as a printer keeps what it was sent.
     */
    @Implements(UsbDeviceConnection::class)
    class Printer : ShadowUsbDeviceConnection() {
        @Implementation
        public override fun claimInterface(intf: UsbInterface, force: Boolean) = super.claimInterface(intf, force).also { claimed = this }

        @Implementation
        public override fun releaseInterface(intf: UsbInterface): Boolean {
            // Closing the writing end gives the reader an end of stream, so readBytes returns
            // everything sent instead of losing it.
            ReflectionHelpers.getField<PipedOutputStream>(this, "outgoingDataPipedOutputStream").close()
            return true
        }

        // Volatile makes the connection stored during the claim visible to the test thread polling
        // for it.
        companion object { @Volatile var claimed: Printer? = null }
    }

    private fun printer(): UsbDevice {
        // A printer-class interface, so the app can recognise the device as a printer.
        val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        // Endpoint address 0x01 has the direction bit clear, which makes it an OUT endpoint for
        // sending data to the device.
        intf.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        val config = UsbConfiguration(1, "label", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        // These vendor and product ids are what the roll page later shows as 1fc9:2016.
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1fc9, 0x2016, 0, 0, 0, null, null, "1.0", arrayOf(config), null, false, false, false, false, false)
            .build(IUsbSerialReader.Default())
    }

    @Test
    fun printsOnlyWithPermission() {
        // claimed is static, so it is reset here to stop an earlier test's connection from
        // satisfying the wait below.
        Printer.claimed = null
        app.stub.openInspectionModule()
        val task = app.stub.createTask(QualityTask(productName = "全棉府绸", color = "藏青", vatNumber = "V12"))
        val roll = app.stub.createRoll(task.id, InspectionRoll(lengthM = 50.0, weightKg = 12.5, width = 150.0))
        app.stub.completeRoll(roll.id)
        val usb = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java))
        val device = printer()
        // Registered without permission, so the first print can only ask for it.
        usb.addOrUpdateUsbDevice(device, false)

        app.signIn(StubSeed.INSPECTOR)
        app.clickText(task.sn)
        app.clickText("第 1 匹")
        // The ids shown in hex prove the roll page found the device.
        app.waitForText("1fc9:2016")
        app.compose.onNodeWithText("打印份数").performTextReplacement("2")
        app.clickText("打印标签")
        app.waitForText("已请求 USB 权限，未发送标签")
        // No claim means no bytes reached the device.
        assertNull(Printer.claimed)

        usb.addOrUpdateUsbDevice(device, true)
        app.clickText("打印标签")
        // The main looper runs only when the test idles it: the print continues there after each request.
        app.compose.waitUntil(10_000) { app.compose.waitForIdle(); Printer.claimed != null }
        // ISO-8859-1 maps each byte to one char, so the string length equals the byte count and
        // the binary bitmap survives.
        val sent = String(Printer.claimed!!.outgoingDataStream.readBytes(), Charsets.ISO_8859_1)
        // A label of 40 × 60 mm at 8 dots per mm: 320 × 480 dots, 40 bytes a row.
        val header = "SIZE 40 mm,60 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nDENSITY 10\r\nCLS\r\nBITMAP 0,0,40,480,0,"
        // The print command carries the 2 copies typed into the field.
        val end = "\r\nPRINT 2,1\r\n"
        assertTrue(sent.startsWith(header) && sent.endsWith(end))
        // Between header and end there must be exactly 40 × 480 = 19,200 bitmap bytes and nothing
        // else.
        assertEquals(header.length + 40 * 480 + end.length, sent.length)
        app.waitForText("标签已发送到打印机（2 份）")
        // Even after sending, the page keeps the result marked unconfirmed, as delivery to the
        // printer is not taken as a finished print.
        app.waitForText("上次打印结果未确认")
    }
}
