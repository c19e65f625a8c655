/*
 * Drives MainActivity under Robolectric through launchApp. It checks the launch setup, kiosk lock
 * task behaviour, load retries, the hidden settings entry with its password dialog, and how
 * AppConfig derives the kiosk URL. Retries and tap counting depend on time, so tests advance the
 * main looper and the system clock explicitly. One test sets the debuggable flag on the shared
 * application info, so clearDebuggable clears it after every test and later tests see the
 * non-debuggable default.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun clearDebuggable() {
        // Masking with inv() clears only the debuggable bit and leaves the other flags as they
        // were.
        appContext.applicationInfo.flags =
            appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    private fun MainActivity.systemBarsVisible(): Boolean {
        // requestedVisibleTypes is a bitmask. Comparing the masked value to bars requires both
        // status and navigation bars, so one alone does not count as visible.
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        return window.insetsController!!.requestedVisibleTypes and bars == bars
    }

    /**
     * Button extends TextView, so without this filter findView would return the Settings button
     * instead of the first plain TextView.
     */
    private fun MainActivity.hint() = findView(TextView::class.java) { it !is Button }

    @Test
    fun launchShowsTheKioskPageFullScreen() {
        val activity = launchApp().get()
        val webView = activity.webView
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        assertEquals(LOOPBACK_TEST_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals("Settings", activity.findView(Button::class.java).text)
        assertEquals(View.GONE, activity.hint().visibility)
        // The keep-screen-on flag must be set on the window, not only on a view.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun kioskModeLocksTheAppUntilTurnedOffOnResume() {
        val controller = launchApp()
        val activity = controller.get()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskModeState())
        assertFalse(activity.systemBarsVisible())
        // Two history entries give the WebView somewhere to go back to. While locked, back must go
        // back in the page history rather than finish the activity.
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1:38080/a")
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1:38080/b")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // commit writes synchronously, and the pause and resume make the activity read the
        // preference again.
        prefs().edit().putBoolean(AppConfig.KEY_KIOSK_ENABLED, false).commit()
        controller.pause().resume()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState())
        assertTrue(activity.systemBarsVisible())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun kioskModeDefaultsOffOnlyForDebuggableBuilds() {
        // Robolectric starts each test with empty prefs, so launch falls back to this default.
        // With the debuggable flag set beforehand, that default resolves to kiosk off.
        assertTrue(AppConfig.defaultKioskEnabled(appContext))
        appContext.applicationInfo.flags = appContext.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        launchApp()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState())
    }

    @Test
    fun failedLoadsRetryEvery3SecondsUntilAPageFinishes() {
        val activity = launchApp().get()
        val webView = activity.webView
        val client = webView.webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        webView.loadUrl("about:blank")
        client.onReceivedError(webView, mainFrameRequest(), error)
        // 2900 ms is just under the 3 s retry delay, so nothing has reloaded yet. The next 100 ms
        // crosses the delay and reloads the kiosk URL.
        idleFor(2900)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        idleFor(100)
        assertEquals(LOOPBACK_TEST_URL, shadowOf(webView).lastLoadedUrl)

        // The retried page fails with an HTTP error, so it is retried again.
        webView.loadUrl("about:blank")
        // An HTTP error on the main frame during a load must count as a failure even though
        // onPageFinished follows it, so a retry is still due 3000 ms later.
        client.onPageStarted(webView, LOOPBACK_TEST_URL, null)
        val response = WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null)
        client.onReceivedHttpError(webView, mainFrameRequest(), response)
        client.onPageFinished(webView, LOOPBACK_TEST_URL)
        idleFor(3000)
        assertEquals(LOOPBACK_TEST_URL, shadowOf(webView).lastLoadedUrl)

        // A page that finishes without error stops the retries.
        client.onPageStarted(webView, LOOPBACK_TEST_URL, null)
        client.onPageFinished(webView, LOOPBACK_TEST_URL)
        // about:blank is loaded after the clean finish so that any pending retry would overwrite
        // it. 10 s covers three 3 s retry periods.
        webView.loadUrl("about:blank")
        idleFor(10000)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun quickSettingsTapsRefreshThenHintThenAskForThePassword() {
        val activity = launchApp().get()
        activity.webView.loadUrl("about:blank")
        // Three taps refresh the page. Two more make five, and the hint then reports 10 - 5 = 5
        // taps left. Five more reach ten and open the dialog.
        activity.tapSettings(3)
        assertEquals(LOOPBACK_TEST_URL, shadowOf(activity.webView).lastLoadedUrl)
        activity.tapSettings(2)
        assertEquals(View.VISIBLE, activity.hint().visibility)
        assertEquals("还差 5 次即可进入 Settings", activity.hint().text)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.tapSettings(5)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aSlowTapStartsTheCountAgain() {
        val activity = launchApp().get()
        activity.tapSettings(4)
        // With tapSettings' own 100 ms step, the next tap comes 1400 ms after the last one. That
        // gap restarts the count, so six taps leave 10 - 6 = 4.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1300))
        activity.tapSettings(6)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("还差 4 次即可进入 Settings", activity.hint().text)
    }

    @Test
    fun theRightPasswordOpensTheSettingsScreen() {
        val activity = launchApp().get()
        val (dialog, input) = activity.openPasswordDialog()
        input.setText("110119")
        // The positive button with the accepted password must start SettingsActivity and close the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun wrongOrEmptyPasswordsFromDoneOrEnterAreRefusedAndCancelCloses() {
        val activity = launchApp().get()
        val (dialog, input) = activity.openPasswordDialog()
        input.setText("123456")
        // The keyboard's Done action submits like the positive button. A wrong password shows a
        // toast and still closes the dialog.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)

        // The toast is cleared so the next assertion cannot pass on the earlier toast.
        ShadowToast.reset()
        val (second, emptyInput) = activity.openPasswordDialog()
        emptyInput.setText("")
        // An Enter key release also submits, and an empty password is refused like a wrong one.
        emptyInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        idle()
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast())
        assertFalse(second.isShowing)

        val (third, _) = activity.openPasswordDialog()
        third.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(third.isShowing)
        // nextStartedActivity pops recorded intents, so null shows that none of the three attempts
        // started anything.
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun aLegacyKioskUrlBecomesAClientOnce() {
        // The legacy key holds a full per-client address. On launch that page is loaded as is, its
        // client name is stored in KEY_CLIENT, and the legacy key is removed so the migration
        // cannot run again.
        prefs().edit().putString(AppConfig.LEGACY_KEY_KIOSK_URL, "https://so-acme.selforder.example/").commit()
        val activity = launchApp().get()
        assertEquals("https://so-acme.selforder.example/", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("acme", prefs().getString(AppConfig.KEY_CLIENT, null))
        assertFalse(prefs().contains(AppConfig.LEGACY_KEY_KIOSK_URL))
    }

    @Test
    fun theKioskUrlIsTheTestUrlForTestAndPerClientOtherwise() {
        // The client is trimmed and lowercased. "test" selects the trimmed test URL, while any
        // other client ignores it: " Acme " becomes "acme" in the per-client address.
        assertEquals(LOOPBACK_TEST_URL, AppConfig.buildKioskUrl(" Test ", " $LOOPBACK_TEST_URL "))
        assertEquals("https://so-acme.selforder.example/", AppConfig.buildKioskUrl(" Acme ", LOOPBACK_TEST_URL))
    }
}
