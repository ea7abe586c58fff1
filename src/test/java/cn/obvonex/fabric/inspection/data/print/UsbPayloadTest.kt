/*
 * Tests sendUsbPayload against a UsbOutput port that logs every call and accepts at most a set
 * number of bytes per write, and tests exactPrinter. The call logs fix the order: claim, the hook
 * given to the send, the writes, then release and close. A failed claim still closes the port, and
 * any later failure still releases and closes it. exactPrinter returns the target only when
 * exactly one listed device equals it.
 */
package cn.obvonex.fabric.inspection.data.print

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** sendUsbPayload over a port that accepts at most `accepts` bytes a write, and the printer pick. */
class UsbPayloadTest {
    private class Port(val accepts: Int = Int.MAX_VALUE, val claims: Boolean = true) : UsbOutput {
        val got = ByteArrayOutputStream()
        val calls = mutableListOf<String>()
        override fun claim() = claims.also { calls += "claim" }
        /**
         * Reports how many bytes it took, and a port that takes zero stores nothing.
         */
        override fun write(bytes: ByteArray, offset: Int, count: Int) = minOf(count, accepts).also {
            calls += "write"
            if (it > 0) got.write(bytes, offset, it)
        }
        override fun release() { calls += "release" }
        override fun close() { calls += "close" }
    }

    @Test
    fun partialWritesContinueUntilAllIsSent() {
        // 40,000 bytes at 7,000 a write needs six writes, five full and one of 5,000.
        val payload = ByteArray(40_000) { it.toByte() }
        val port = Port(accepts = 7_000)
        sendUsbPayload(port, payload) { port.calls += "before" }
        assertArrayEquals(payload, port.got.toByteArray())
        // The hook runs after the claim and before any write.
        assertEquals(listOf("claim", "before"), port.calls.take(2))
        assertEquals(listOf("write", "release", "close"), port.calls.takeLast(3))
    }

    @Test
    fun failuresStopAndAlwaysClose() {
        val unclaimed = Port(claims = false)
        // A refused claim throws before the hook or any write, and only close follows, with no
        // release.
        assertThrows(IllegalStateException::class.java) { sendUsbPayload(unclaimed, byteArrayOf(1)) { unclaimed.calls += "before" } }
        assertEquals(listOf("claim", "close"), unclaimed.calls)

        val stalled = Port(accepts = 0)
        // A write that takes zero bytes ends the send after one attempt, with a message saying the
        // result is unknown.
        val e = assertThrows(IllegalStateException::class.java) { sendUsbPayload(stalled, ByteArray(100)) }
        assertTrue(e.message!!.contains("结果未知"))
        assertEquals(listOf("claim", "write", "release", "close"), stalled.calls)

        val unsaved = Port()
        // A failing hook stops the send before any write, yet the port is still released and
        // closed.
        assertThrows(IllegalStateException::class.java) { sendUsbPayload(unsaved, ByteArray(100)) { error("no flag") } }
        assertEquals(listOf("claim", "release", "close"), unsaved.calls)
    }

    @Test
    fun exactPrinterNeedsOneExactMatch() {
        val p = UsbPrinterTarget("/dev/bus/usb/001/002", 0x1fc9, 0x2016, 2)
        val other = p.copy(deviceName = "/dev/bus/usb/001/003", deviceId = 3)
        assertEquals(p, exactPrinter(listOf(other, p), p))
        // Two equal entries make the match ambiguous, so none is chosen.
        assertNull(exactPrinter(listOf(p, p), p))
        assertNull(exactPrinter(listOf(other), p))
        // A differing deviceId alone is enough to reject the device.
        assertNull(exactPrinter(listOf(p), p.copy(deviceId = 4)))
        // With no target there is no match.
        assertNull(exactPrinter(listOf(p), null))
    }
}
