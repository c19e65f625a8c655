/*
 * Shared Robolectric helpers for all tests. They launch the app as the launcher would with a
 * loopback test URL, pump the main looper and clock, read the prefs and lock task state, find
 * views, and open the settings password dialog. They also fake a USB printer: attachUsbDevice
 * registers a device with the shadow UsbManager, and RecordingUsbConnection replaces the
 * connection shadow. Bulk transfers are recorded in static state that tests must clear with reset.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Loopback page used in place of the address written in AppConfig. */
const val LOOPBACK_TEST_URL = "http://127.0.0.1:38080/"

/**
 * A getter rather than a stored value, because Robolectric creates a fresh application for each
 * test.
 */
val appContext: Context get() = RuntimeEnvironment.getApplication()

/**
 * idle runs tasks that are already due without moving the clock. idleFor moves the clock forward
 * and runs whatever falls due within that span.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** 1 (locked) while kiosk mode holds the task, 0 when it doesn't. */
fun lockTaskModeState() = appContext.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

fun prefs() = appContext.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

/** Starts the manifest's launcher activity the way the launcher does. */
fun launchApp(testUrl: String = LOOPBACK_TEST_URL): ActivityController<MainActivity> {
    // commit is synchronous, so the test URL is stored before the activity reads it during setup.
    prefs().edit().putString(AppConfig.KEY_TEST_URL, testUrl).commit()
    // The launcher activity is resolved from the manifest, so tests start whatever the manifest
    // names. setup() drives it through create, start and resume until it is visible.
    val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcherClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(launcherClass, intent).setup()
}

/**
 * Searches depth-first from the decor view and returns the first match in child order. It throws
 * if nothing on screen matches.
 */
fun <T : View> Activity.findView(type: Class<T>, matches: (T) -> Boolean = { true }): T {
    fun search(view: View): T? {
        if (type.isInstance(view) && matches(type.cast(view))) return type.cast(view)
        if (view is ViewGroup) {
            // The non-local return leaves search as soon as any child subtree yields a match.
            for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
        }
        return null
    }
    return search(window.decorView) ?: error("no ${type.simpleName} on screen")
}

val MainActivity.webView: WebView get() = findView(WebView::class.java)

/**
 * The cast throws if the object registered under "AndroidBridge" is not a WebAppInterface.
 */
val MainActivity.bridge: WebAppInterface
    get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppInterface

/** Taps the "Settings" button [times] times, 100 ms apart. */
fun MainActivity.tapSettings(times: Int) {
    val button = findView(Button::class.java) { it.text == "Settings" }
    repeat(times) {
        // The clock moves before each tap, so even the first tap lands 100 ms after the current
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        button.performClick()
    }
}

/** Ten quick taps open the password dialog; returns it with its password field. */
fun MainActivity.openPasswordDialog(): Pair<AlertDialog, EditText> {
    tapSettings(10)
    // Lets the dialog finish showing before it is looked up.
    idle()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    val content = shadowOf(dialog).view as ViewGroup
    // single() throws unless exactly one EditText sits among the dialog view's direct children.
    val input = (0 until content.childCount).map(content::getChildAt).filterIsInstance<EditText>().single()
    return dialog to input
}

/**
 * A main-frame GET request, so error callbacks treat the failure as the page itself failing, not a
 * subresource.
 */
fun mainFrameRequest(url: String = LOOPBACK_TEST_URL) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Attaches a USB device whose single interface has the given endpoints. */
fun attachUsbDevice(
    hasPermission: Boolean = true,
    endpoints: Array<UsbEndpoint> = arrayOf(
        UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
    ),
): UsbDevice {
    val usbInterface = UsbInterface(0, 0, "intf", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    usbInterface.setEndpoints(endpoints)
    val configuration = UsbConfiguration(1, "cfg", 0x80, 50)
    configuration.setInterfaces(arrayOf(usbInterface))
    // Every call builds a device with the same path, so a later call stands for the same printer
    // with new endpoints or permission.
    val device = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "M", "P", "1.0",
        arrayOf(configuration), "SN", false, false, false, false, false,
    ).build(IUsbSerialReader.Default())
    val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    // hasPermission decides whether UsbManager reports permission for this device.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission)
    return device
}

/**
 * Records what is written to the USB printer. Robolectric's own connection shadow blocks on
 * writes over 1024 bytes; [result] lets a test make the transfer fail (-1) or fall short.
 */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    companion object {
        /**
         * Companion members are static, so every connection instance and every test shares them
         * until reset.
         */
        val written = ByteArrayOutputStream()
        /**
         * Maps the requested length to the count that bulkTransfer reports. The default reports
         * every byte as sent.
         */
        var result: ((Int) -> Int) = { it }
        var transfers = 0

        fun reset() {
            written.reset()
            result = { it }
            transfers = 0
        }
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // Every call is counted and its bytes recorded, including calls that result then reports
        // as failed or short.
        transfers++
        written.write(buffer, 0, length)
        return result(length)
    }
}
