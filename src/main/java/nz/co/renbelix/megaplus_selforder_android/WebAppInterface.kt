/*
 * Exposes native actions to page script in a WebView: exiting the app, toggling kiosk mode,
 * reloading the page and printing a receipt. Print requests arrive as JSON text, are checked and
 * parsed with Gson, turned into ESC/POS bytes by ReceiptEscPosFormatter, and sent through one
 * UsbEscPosPrinter. Each bridge call except exitApp and getLastPrintTrace is wrapped so that an
 * exception becomes false for the caller. trace records the latest step and its time, which script
 * can poll through getLastPrintTrace to follow a print attempt.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import timber.log.Timber

class WebAppInterface(
    private val activity: ComponentActivity,
) {
    /**
     * A single printer helper is created per bridge and reused for every print call.
     */
    private val usbEscPosPrinter = UsbEscPosPrinter(activity)
    private val gson = Gson()
    /**
     * WebView calls bridge methods on its own thread, so both trace fields are volatile so that a
     * later read returns the latest write.
     */
    @Volatile
    private var lastPrintTrace = "init"
    @Volatile
    private var lastPrintTraceAt = System.currentTimeMillis()

    init {
        Timber.i("AndroidBridge initialized for WebView")
    }

    /**
     * Updates the message and timestamp as two separate writes, so a reader can briefly pair a new
     * message with the old time.
     */
    private fun trace(message: String) {
        lastPrintTrace = message
        lastPrintTraceAt = System.currentTimeMillis()
        Timber.i(message)
    }

    @JavascriptInterface
    fun exitApp() {
        Timber.i("exitApp() called from WebView")
        MainActivity.closeApp(activity)
    }

    @JavascriptInterface
    fun setKioskModeEnabled(enabled: Boolean): Boolean {
        trace("AndroidBridge.setKioskModeEnabled() entered. enabled=$enabled")
        return runCatching {
            val mainActivity = activity as? MainActivity
            if (mainActivity == null) {
                trace("AndroidBridge.setKioskModeEnabled() skipped: unsupported activity")
                false
            } else {
                mainActivity.setKioskModeEnabled(enabled).also { result ->
                    trace("AndroidBridge.setKioskModeEnabled() finished. result=$result")
                }
            }
        }.getOrElse { throwable ->
            Timber.e(throwable, "AndroidBridge.setKioskModeEnabled() crashed")
            false
        }
    }

    @JavascriptInterface
    fun refreshPage(): Boolean {
        trace("AndroidBridge.refreshPage() entered")
        return runCatching {
            val mainActivity = activity as? MainActivity
            if (mainActivity == null) {
                trace("AndroidBridge.refreshPage() skipped: unsupported activity")
                false
            } else {
                mainActivity.refreshPage().also { result ->
                    trace("AndroidBridge.refreshPage() finished. result=$result")
                }
            }
        }.getOrElse { throwable ->
            Timber.e(throwable, "AndroidBridge.refreshPage() crashed")
            false
        }
    }

    @JavascriptInterface
    fun getLastPrintTrace(): String = "${lastPrintTraceAt}|${lastPrintTrace}"

    @JavascriptInterface
    fun printReceipt(jsonData: String): Boolean {
        trace("AndroidBridge.printReceipt() entered. len=${jsonData.length}")
        return runCatching {
            printReceiptInternal(jsonData).also { result ->
                trace("AndroidBridge.printReceipt() finished. result=$result")
            }
        }.getOrElse { throwable ->
            Timber.e(throwable, "AndroidBridge.printReceipt() crashed")
            false
        }
    }

    /**
     * Cheap text checks run before parsing, so empty or placeholder inputs never reach Gson or the
     * printer.
     */
    private fun printReceiptInternal(jsonData: String): Boolean {
        val payload = jsonData.trim()
        // Also rejects the literal texts null, an empty JSON string and an empty object, after
        // trimming whitespace.
        if (payload.isEmpty() || payload == "null" || payload == "\"\"" || payload == "{}") {
            trace("print ignored empty payload")
            return false
        }
        // Only JSON objects are accepted; a top-level array or plain text is refused.
        if (!payload.startsWith("{")) {
            trace("print skipped: receipt payload must be JSON")
            return false
        }

        val parsed = parseJsonMap(payload) ?: return false
        val code = numberValue(parsed, "code")
        // Gson gives numbers as Double, and numberValue turns a missing or non-numeric value into
        // 0.0, so "code": 0 passes, "code": "200" is skipped, and "code": "abc" passes.
        if ("code" in parsed && code != 0.0) {
            trace("print skipped: code=${parsed["code"]}")
            return false
        }
        // A nested data object is printed when present; otherwise the whole top-level object is
        // treated as the order.
        val orderData = asMap(parsed["data"]) ?: parsed
        if (!ReceiptEscPosFormatter.hasReceiptContent(orderData)) {
            trace("print skipped: no receipt content")
            return false
        }
        val escPayload = ReceiptEscPosFormatter.buildPayload(orderData)
        trace("print parsed receipt payload bytes=${escPayload.size}")
        return usbEscPosPrinter.printPayload(escPayload)
    }

    private fun parseJsonMap(jsonData: String): Map<String, Any?>? =
        runCatching {
            gson.fromJson<Map<String, Any?>>(jsonData, object : TypeToken<Map<String, Any?>>() {}.type)
        }.getOrElse { throwable ->
            trace("print parse failed: ${throwable.message}")
            null
        }

    /**
     * Numeric strings are parsed too, so "1" and 1 both give 1.0; null, booleans and other types
     * give 0.0.
     */
    private fun numberValue(map: Map<String, Any?>, key: String): Double =
        when (val value = map[key]) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }

    /**
     * The cast checks only that the value is a Map; the key and value types are not verified.
     */
    @Suppress("UNCHECKED_CAST")
    private fun asMap(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>
}
