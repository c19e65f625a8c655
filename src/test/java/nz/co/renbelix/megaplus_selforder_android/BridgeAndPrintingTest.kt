/*
 * Exercises the JavaScript bridge's app controls and the USB receipt printing path under
 * Robolectric, with RecordingUsbConnection standing in for the USB connection so every bulk
 * transfer is captured in memory. Tests launch the app through launchApp and attach a fake printer
 * with attachUsbDevice when printing should succeed. They then read the captured bytes back as
 * GB18030 text lines. The recorder keeps its state in a companion object, so resetPrinter clears
 * it before each test, and one test also clears it midway to compare two print runs.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.app.ActivityManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbConnection::class])
class BridgeAndPrintingTest {
    /**
     * Receipt bytes are decoded as GB18030 so the Chinese titles and options can be matched as
     * text. Any other charset would garble the lines the assertions look for.
     */
    private val gb18030 = Charset.forName("GB18030")

    /**
     * One fixture order drives every print test. Its totals agree: 21.74 + 3.26 = 25.00, and the
     * quantities 2 + 1 match order_qty 3. The second option is all empty, and the second product
     * has no title_cn or options, so these cases must not print a bare "*" line.
     */
    private val order = mapOf(
        "original_reference" to "A012",
        "create_time" to "2026-12-16 10:30",
        "order_payment_type" to "EFTPOS",
        "order_qty" to 3,
        "order_subtotal" to 21.74,
        "order_gst" to 3.26,
        "order_incl_gst" to 25.0,
        "products" to listOf(
            mapOf(
                "title" to "Beef Noodle Soup", "title_cn" to "牛肉面", "order_qty" to 2, "incl_gst" to 18.0,
                "options" to listOf(
                    mapOf("title_cn" to "加辣", "original" to "Extra spicy"),
                    mapOf("title_cn" to "", "original" to ""),
                ),
            ),
            mapOf("title" to "Green Tea", "order_qty" to 1, "incl_gst" to 7.0),
        ),
    )
    /**
     * Serialized once so tests can embed the same order either bare or inside a code/data
     * envelope.
     */
    private val orderJson = Gson().toJson(order)

    @Before
    fun resetPrinter() = RecordingUsbConnection.reset()

    /**
     * Returns every byte written since the last reset, across all transfers.
     */
    private fun printed() = RecordingUsbConnection.written.toByteArray()

    /**
     * Naive byte search: tries each start from 0 to size - part.size and returns the first where
     * every byte matches, otherwise -1. If part is longer than the array, the range is empty and
     * the result is -1.
     */
    private fun ByteArray.indexOf(part: ByteArray) =
        (0..size - part.size).firstOrNull { start -> part.indices.all { this[start + it] == part[it] } } ?: -1

    /**
     * Control bytes stay inside the decoded lines. An exact line match therefore also shows that
     * no command bytes share that line.
     */
    private fun receiptLines(payload: ByteArray) = String(payload, gb18030).split("\n")

    @Test
    fun exitAppClosesTheApp() {
        val activity = launchApp().get()
        // The app launches locked (kiosk defaults on for non-debuggable builds).
        // LOCK_TASK_MODE_NONE afterwards shows that exitApp also leaves lock task mode, not only
        // finishes.
        activity.bridge.exitApp()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState())
    }

    @Test
    fun setKioskModeEnabledSavesAndAppliesIt() {
        val bridge = launchApp().get().bridge
        // The preference is read with a default of true, so getting false proves a value was
        // actually stored. The call itself returns the new state.
        assertFalse(bridge.setKioskModeEnabled(false))
        assertFalse(prefs().getBoolean(AppConfig.KEY_KIOSK_ENABLED, true))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState())
        assertTrue(bridge.setKioskModeEnabled(true))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskModeState())
    }

    @Test
    fun refreshPageReloadsTheKioskUrlWithoutCache() {
        val activity = launchApp().get()
        // Loading about:blank first means the later URL check proves refreshPage navigated back to
        // the kiosk URL, rather than seeing the launch load.
        activity.webView.loadUrl("about:blank")
        assertTrue(activity.bridge.refreshPage())
        assertEquals(LOOPBACK_TEST_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
    }

    @Test
    fun printReceiptSendsTheWholeReceiptInOneTransferAndTracesIt() {
        attachUsbDevice()
        val bridge = launchApp().get().bridge
        // Taking the clock before the call bounds the trace timestamp between the two clock reads.
        val before = System.currentTimeMillis()
        assertTrue(bridge.printReceipt("""{"code":0,"data":$orderJson}"""))
        // The recorder counts bulkTransfer calls, so a receipt split into chunks would show more
        // than 1.
        assertEquals(1, RecordingUsbConnection.transfers)
        val lines = receiptLines(printed())
        // The product's Chinese title prints on its own "* " line. An option joins title_cn and
        // original with a space.
        assertTrue(lines.containsAll(listOf("Beef Noodle Soup", "* 牛肉面", "* 加辣 Extra spicy", "Green Tea")))

        // The trace has the form "<epoch millis>|<message>". limit = 2 keeps any later "|" inside
        // the message.
        val (time, message) = bridge.getLastPrintTrace().split("|", limit = 2)
        assertTrue(time.toLong() in before..System.currentTimeMillis())
        assertEquals("AndroidBridge.printReceipt() finished. result=true", message)
    }

    @Test
    fun theBareOrderPrintsLikeTheEnvelope() {
        attachUsbDevice()
        val bridge = launchApp().get().bridge
        // Here code is the string "0", while other tests use the number 0. Both must count as
        // success, and the bare order must print byte-for-byte the same receipt.
        assertTrue(bridge.printReceipt("""{"code":"0","data":$orderJson}"""))
        val envelope = printed()
        // Cleared between runs so the second capture holds only the bare order's bytes.
        RecordingUsbConnection.reset()
        assertTrue(bridge.printReceipt(orderJson))
        assertArrayEquals(envelope, printed())
    }

    @Test
    fun printReceiptRefusesEmptyMalformedFailedAndContentlessPayloads() {
        attachUsbDevice()
        val bridge = launchApp().get().bridge
        // The refused payloads are blank, JSON null, an empty string, an empty object, an array,
        // truncated JSON, a nonzero code, and an order whose products list is empty.
        val refused = listOf(
            "  ", "null", "\"\"", "{}", "[$orderJson]", "{\"code\":0,\"data\":",
            """{"code":500,"data":$orderJson}""",
            """{"code":0,"data":{"create_time":"2026-12-16","products":[]}}""",
        )
        refused.forEach { payload -> assertFalse(payload, bridge.printReceipt(payload)) }
        // No refused payload may reach the printer: the transfer count stays 0 across all eight.
        assertEquals(0, RecordingUsbConnection.transfers)
    }

    @Test
    fun theReceiptHasTheLargeReferenceHeaderAndAlignedColumns() {
        // Calls the formatter directly, so no USB device is involved.
        val payload = ReceiptEscPosFormatter.buildPayload(order)
        // The reference must sit between the two GS ! commands shown. An index above 0 also shows
        // the header is not the first thing in the payload.
        val header = byteArrayOf(0x1D, 0x21, 0x33) + "A012\n".toByteArray() + byteArrayOf(0x1D, 0x21, 0x00)
        assertTrue(payload.indexOf(header) > 0)
        // The payload must end with the same four bytes that printText ends with.
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), payload.copyOfRange(payload.size - 4, payload.size))

        val lines = receiptLines(payload)
        assertFalse("*" in lines)
        val pairs = listOf("  x2" to "$18.00", "Inv No" to "A012", "Qty" to "3", "Subtotal" to "$21.74",
            "GST" to "$3.26", "Total" to "$25.00", "Paid By" to "EFTPOS")
        // Each row is label and value padded with spaces to exactly 48 characters. For example,
        // "Total" (5 chars) and "$25.00" (6 chars) get 48 - 5 - 6 = 37 spaces between them.
        pairs.forEach { (label, value) -> assertTrue(label, label + " ".repeat(48 - label.length - value.length) + value in lines) }

        // Map plus replaces keys, so the subtotal becomes 0 and GST becomes -1. Neither row may
        // print, while Total and Paid By still do.
        val unpriced = ReceiptEscPosFormatter.buildPayload(order + mapOf("order_subtotal" to 0, "order_gst" to -1))
        val unpricedLines = receiptLines(unpriced)
        assertFalse(unpricedLines.any { it.startsWith("Subtotal") || it.startsWith("GST") })
        assertTrue(unpricedLines.any { it.startsWith("Total") } && unpricedLines.any { it.startsWith("Paid ") })
    }

    @Test
    fun printTextSendsPlainTextWithFeedAndCut() {
        attachUsbDevice()
        assertTrue(UsbEscPosPrinter(launchApp().get()).printText("Hi"))
        // Expected bytes: a two-byte prefix, the ASCII text, three 0x0A feeds, then the four-byte
        // cut sequence.
        val expected = byteArrayOf(0x1B, 0x40, 'H'.code.toByte(), 'i'.code.toByte(), 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x42, 0x00)
        assertArrayEquals(expected, printed())
    }

    @Test
    fun printingFailsWithoutADeviceAPermissionABulkOutEndpointOrAFullTransfer() {
        // One printer object is reused while the attached device changes. Each printText call must
        // therefore find the device anew; a result kept from an earlier call would break the later
        // cases.
        val printer = UsbEscPosPrinter(launchApp().get())
        assertFalse("no device", printer.printText("Hi"))

        // Neither endpoint qualifies: 0x81 has the IN direction bit set, and 0x02 points OUT but
        // is interrupt type.
        attachUsbDevice(
            endpoints = arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
            ),
        )
        assertFalse("no bulk OUT endpoint", printer.printText("Hi"))

        attachUsbDevice(hasPermission = false)
        assertFalse("no permission", printer.printText("Hi"))
        // The count is still 0 after the first three cases, so each of them is refused before any
        // write.
        assertEquals(0, RecordingUsbConnection.transfers)

        attachUsbDevice()
        // -1 simulates a failed transfer, and it - 1 reports one byte fewer than requested.
        // printText must return false for both.
        RecordingUsbConnection.result = { -1 }
        assertFalse("failed transfer", printer.printText("Hi"))
        RecordingUsbConnection.result = { it - 1 }
        assertFalse("short transfer", printer.printText("Hi"))
    }
}
