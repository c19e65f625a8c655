/*
 * Sends ESC/POS bytes to the first attached USB device that exposes a bulk OUT endpoint. printText
 * turns plain text into a payload, and printPayload does the transfer: it finds a device, checks
 * that permission is already granted, picks the interface and endpoint, opens the device, claims
 * the interface, then writes everything in one bulk transfer. The shown failure steps log a
 * warning and return false instead of throwing. The connection is closed after every attempt, so
 * nothing is kept open between prints.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import timber.log.Timber

class UsbEscPosPrinter(
    context: Context,
) {
    /**
     * Holds the interface to claim and an OUT endpoint that belongs to that same interface, so the
     * claimed interface always matches the endpoint being written.
     */
    private data class UsbTarget(
        val usbInterface: UsbInterface,
        val outEndpoint: UsbEndpoint,
    )

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Result is exactly printPayload's result for the bytes built from the text.
     */
    fun printText(text: String): Boolean {
        Timber.i("USB ESC/POS print start. textLength=${text.length}")
        val payload = buildEscPosPayload(text)
        return printPayload(payload)
    }

    /**
     * Returns true only when the device took every payload byte in a single transfer.
     */
    fun printPayload(payload: ByteArray): Boolean {
        Timber.i("USB ESC/POS payload print start. byteCount=${payload.size}")
        val device = findSupportedDevice() ?: run {
            Timber.w("USB ESC/POS print stopped: no supported USB device")
            return false
        }
        Timber.i("USB ESC/POS printer candidate found. device=${device.deviceName}, vendorId=${device.vendorId}, productId=${device.productId}")
        // Permission is only checked here, never requested, so a device that has no grant ends the
        // print with false.
        if (!usbManager.hasPermission(device)) {
            Timber.w("USB printer permission missing for device=${device.deviceName}")
            return false
        }
        Timber.i("USB printer permission granted for device=${device.deviceName}")

        // findSupportedDevice already matched this device on the same test; resolving again
        // returns the interface and endpoint objects that the scan does not keep.
        val target = resolveTarget(device) ?: run {
            Timber.w("USB ESC/POS print stopped: no bulk OUT endpoint after permission check")
            return false
        }
        Timber.i("USB ESC/POS target resolved. interfaceId=${target.usbInterface.id}, endpointAddress=${target.outEndpoint.address}, maxPacketSize=${target.outEndpoint.maxPacketSize}")
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            Timber.w("USB ESC/POS print stopped: openDevice returned null")
            return false
        }
        Timber.i("USB device opened for ESC/POS printing")

        // useConnection closes the connection on every exit path, including the early returns and
        // any exception thrown inside the block.
        return connection.useConnection {
            // Passing true lets Android detach a kernel driver that holds the interface; if the
            // claim still fails, nothing is sent.
            if (!it.claimInterface(target.usbInterface, true)) {
                Timber.w("Failed to claim USB interface for printer")
                return@useConnection false
            }
            Timber.i("USB printer interface claimed. interfaceId=${target.usbInterface.id}")

            Timber.i("USB ESC/POS payload ready. byteCount=${payload.size}")
            // The whole payload goes out in one call bounded by WRITE_TIMEOUT_MS; it is not split
            // by maxPacketSize here.
            val written = it.bulkTransfer(
                target.outEndpoint,
                payload,
                payload.size,
                WRITE_TIMEOUT_MS,
            )
            // A negative count means the transfer failed or timed out.
            if (written < 0) {
                Timber.w("USB bulkTransfer failed for ESC/POS payload")
                it.releaseInterface(target.usbInterface)
                return@useConnection false
            }
            // A short count is treated as failure, and the remaining bytes are not retried.
            if (written != payload.size) {
                Timber.w("USB bulkTransfer partial send. sent=$written, expected=${payload.size}")
                it.releaseInterface(target.usbInterface)
                return@useConnection false
            }
            Timber.i("USB bulkTransfer success. sent=$written")
            it.releaseInterface(target.usbInterface)
            Timber.i("USB printer interface released. print finished")
            true
        }
    }

    /**
     * Takes the first device, in device-map iteration order, that has any bulk OUT endpoint. There
     * is no vendor or product filter, and permission is only logged, not required, at this stage.
     */
    private fun findSupportedDevice(): UsbDevice? {
        val devices = usbManager.deviceList.values
        Timber.i("USB device scan start. deviceCount=${devices.size}")
        if (devices.isEmpty()) {
            Timber.w("No USB device found for ESC/POS printing")
            return null
        }
        return devices.firstOrNull { device ->
            Timber.i(
                "USB device scanned. device=${device.deviceName}, vendorId=${device.vendorId}, productId=${device.productId}, interfaceCount=${device.interfaceCount}, hasPermission=${usbManager.hasPermission(device)}",
            )
            resolveTarget(device) != null
        }
    }

    private fun resolveTarget(device: UsbDevice): UsbTarget? {
        Timber.i("Resolve USB target start. device=${device.deviceName}")
        // Interfaces are tried in index order and the first one holding a bulk OUT endpoint wins;
        // within it, the first matching endpoint is used because of the break.
        for (index in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(index)
            Timber.i(
                "USB interface scanned. index=$index, id=${usbInterface.id}, class=${usbInterface.interfaceClass}, subclass=${usbInterface.interfaceSubclass}, protocol=${usbInterface.interfaceProtocol}, endpointCount=${usbInterface.endpointCount}",
            )

            var outEndpoint: UsbEndpoint? = null
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                Timber.i(
                    "USB endpoint scanned. interfaceIndex=$index, endpointIndex=$endpointIndex, address=${endpoint.address}, type=${endpoint.type}, direction=${endpoint.direction}, maxPacketSize=${endpoint.maxPacketSize}",
                )
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) {
                    outEndpoint = endpoint
                    Timber.i("USB bulk OUT endpoint matched. interfaceIndex=$index, endpointIndex=$endpointIndex")
                    break
                }
            }

            if (outEndpoint != null) {
                return UsbTarget(
                    usbInterface = usbInterface,
                    outEndpoint = outEndpoint,
                )
            }
        }
        Timber.w("Resolve USB target failed: no bulk OUT endpoint. device=${device.deviceName}")
        return null
    }

    /**
     * Layout is init bytes, UTF-8 text, three line feeds, then the cut command. For example, "Hi"
     * gives 2 + 2 + 3 + 4 = 11 bytes, and a non-ASCII character such as "é" adds two body bytes
     * instead of one.
     */
    private fun buildEscPosPayload(text: String): ByteArray {
        val body = text.toByteArray(Charsets.UTF_8)
        return ESC_POS_INIT +
            body +
            byteArrayOf(
                '\n'.code.toByte(),
                '\n'.code.toByte(),
                '\n'.code.toByte(),
            ) +
            // GS V 'B' 0: feed and cut
            byteArrayOf(
                0x1D,
                0x56,
                0x42,
                0x00,
            )
    }

    /**
     * Inline, so the block's labelled returns exit only the block, and the finally clause still
     * closes the connection afterwards.
     */
    private inline fun <T> UsbDeviceConnection.useConnection(block: (UsbDeviceConnection) -> T): T =
        try {
            block(this)
        } finally {
            Timber.i("USB device connection closed")
            close()
        }

    companion object {
        /**
         * Milliseconds, passed to bulkTransfer as its timeout, so the write waits at most 3
         * seconds.
         */
        private const val WRITE_TIMEOUT_MS = 3_000

        // ESC @: initialize printer
        private val ESC_POS_INIT = byteArrayOf(0x1B, 0x40)
    }
}
