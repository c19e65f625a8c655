/*
 * Runs a full-screen self-order kiosk. The activity shows a WebView on the configured kiosk page,
 * with a small Settings button and a hint label laid over it. The WebView client watches
 * main-frame failures and keeps reloading every few seconds until a load finishes cleanly. The
 * kiosk URL and the kiosk-mode flag come from shared preferences in onCreate and are read again in
 * onResume, so changes saved elsewhere take effect when the activity comes back. Kiosk mode hides
 * the system bars, tries lock task mode and restricts Back. A fast run of taps on the Settings
 * button refreshes the page on the third tap and opens a password dialog on the tenth; the dialog
 * leads to SettingsActivity.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import timber.log.Timber

class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Delay between automatic reload attempts after a main-frame load failure; each new
         * failure restarts this delay.
         */
        private const val RETRY_INTERVAL_MS = 3000L
        /**
         * Compared with the trimmed dialog input in submitPassword; any other input only shows a
         * toast.
         */
        private const val SETTINGS_PASSWORD = "110119"
        /**
         * Taps count only while each one comes within SETTINGS_TAP_WINDOW_MS of the one before.
         * The third tap refreshes the page, the hint appears once at most five taps remain, and
         * the tenth opens the password dialog.
         */
        private const val SETTINGS_TAP_REQUIRED_COUNT = 10
        private const val SETTINGS_TAP_REFRESH_TRIGGER_COUNT = 3
        private const val SETTINGS_TAP_PROGRESS_HINT_START_AT = 5
        private const val SETTINGS_TAP_WINDOW_MS = 1200L
        private const val SETTINGS_TAP_HINT_VISIBLE_MS = 1_200L

        /**
         * Close the whole app task stack.
         * This removes the current Activity and all related Activities in the same task.
         */
        fun closeApp(activity: ComponentActivity) {
            // Lock task calls and finishing must run on the UI thread, so the whole sequence is
            // posted there no matter which thread calls closeApp.
            activity.runOnUiThread {
                // Lock task mode is stopped before finishAffinity. Its two expected failures, not
                // pinned and not allowed, are logged and the app is still finished.
                try {
                    activity.stopLockTask()
                    Log.i(TAG, "Lock task mode stopped")
                } catch (_: IllegalStateException) {
                    Log.w(TAG, "stopLockTask skipped: lock task mode not active")
                } catch (_: SecurityException) {
                    Log.w(TAG, "stopLockTask failed: app not allowed to stop lock task mode")
                }

                Log.i(TAG, "Finishing app task stack via finishAffinity()")
                activity.finishAffinity()
            }
        }

        /**
         * Volatile so other threads see the latest instance. onCreate sets it and onDestroy clears
         * it only when it still points at the activity being destroyed.
         */
        @Volatile
        var currentInstance: MainActivity? = null
            private set
    }

    private lateinit var webView: WebView
    /**
     * Both handlers run on the main looper, so posted retries and hint timeouts touch the WebView
     * and views on the UI thread.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    private val settingsHintHandler = Handler(Looper.getMainLooper())
    /**
     * Gate checked by retryRunnable. cancelReloadRetry clears it, so a retry already queued does
     * nothing once a clean load has finished.
     */
    private var shouldRetryPageLoad = false
    private var settingsTapCount = 0
    /**
     * elapsedRealtime of the previous Settings tap; the gap to the next tap decides whether the
     * count carries on or starts over.
     */
    private var lastSettingsTapAt = 0L
    /**
     * Placeholder until onCreate replaces it with the value built from preferences.
     */
    private var currentKioskUrl: String = AppConfig.buildKioskUrl(AppConfig.DEFAULT_CLIENT)
    private var kioskModeEnabled = true
    /**
     * Held so the tap handlers can reach the hint label; set to null in onDestroy so later hint
     * calls become no-ops.
     */
    private var settingsHintView: TextView? = null
    /**
     * Registered in onCreate. In kiosk mode Back only steps back through WebView history and never
     * leaves the activity.
     */
    private val kioskBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (isKioskModeEnabled()) {
                if (webView.canGoBack()) {
                    webView.goBack()
                }
            } else {
                // Turning this callback off for one dispatch lets onBackPressed reach the default
                // handling, which normally finishes the activity. It is turned back on straight
                // after, so kiosk mode can take Back over again later.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }

    /**
     * Each failure posts this runnable. It reloads the current URL with the cache cleared only
     * while a retry is still wanted.
     */
    private val retryRunnable = Runnable {
        if (shouldRetryPageLoad) {
            loadKioskUrlNoCache(currentKioskUrl)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Timber logs nowhere until a tree is planted; the app's start plants one once.
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        // Published before any other setup so the instance is reachable as early as possible.
        currentInstance = this
        // Preferences are read before the WebView is built, so the first loadUrl already uses the
        // saved URL.
        currentKioskUrl = getConfiguredKioskUrl()
        kioskModeEnabled = getConfiguredKioskModeEnabled()
        // Applied before the content is set. Insets and immersive mode act on the window, which
        // already exists at this point.
        applyKioskModeState()

        // Keep screen awake (recommended for kiosk).
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Build WebView (fullscreen)
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // The page and the AndroidBridge interface added below both need JavaScript.
            settings.javaScriptEnabled = true

            // Some kiosk pages depend on storage
            settings.domStorageEnabled = true

            // Basic kiosk settings
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.setSupportZoom(false)

            // Expose native actions to the web page.
            addJavascriptInterface(WebAppInterface(this@MainActivity), "AndroidBridge")

            // A default chrome client, so page features that need one, such as JS dialogs, are not
            // ignored.
            webChromeClient = WebChromeClient()

            // Keep all navigation inside WebView
            webViewClient = object : WebViewClient() {
                // Lasts for one main-frame load. onPageStarted resets it and the error callbacks
                // set it, so onPageFinished can tell a failed load from a clean one.
                private var mainFrameHadError = false

                // Returning false makes the WebView load every link itself, including other hosts.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Never hand off URL loading to another app.
                    return false
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    mainFrameHadError = false
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    // Only the main document counts. A failing image or script leaves the page
                    // loaded and causes no reload.
                    val isMainFrameError = request?.isForMainFrame == true
                    // Any main-frame response reported with a status other than 200 counts as a
                    // failure and starts the retry loop.
                    if (isMainFrameError && errorResponse?.statusCode != 200) {
                        mainFrameHadError = true
                        scheduleReloadRetry()
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    Log.e(
                        TAG,
                        "WebView error. url=${request?.url}, code=${error?.errorCode}, desc=${error?.description}"
                    )
                    // Network errors such as no connection or a DNS failure also fire for
                    // sub-resources; only main-frame ones trigger a retry.
                    if (request?.isForMainFrame == true) {
                        mainFrameHadError = true
                        scheduleReloadRetry()
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // An error page still reaches onPageFinished. Without this check,
                    // cancelReloadRetry would stop the loop on a failed load, so each finished
                    // load either re-arms the 3 s retry or ends it.
                    if (mainFrameHadError) {
                        scheduleReloadRetry()
                    } else {
                        cancelReloadRetry()
                    }
                }
            }

            // Clearing the cache before the first load, together with LOAD_NO_CACHE, means the
            // page is always fetched from the network.
            clearCache(true)
            loadUrl(currentKioskUrl)
        }

        // Pixels per dp. For example, on a density of 2.0 the 30 dp top margin below becomes 60
        // px.
        val density = resources.displayMetrics.density
        val rootLayout = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Tapping this button drives handleSettingsTap, which handles refresh and settings access.
        // Its layout params pin it to the top start corner above the WebView.
        val settingsButton = Button(this).apply {
            text = "Settings"
            isAllCaps = false
            textSize = 13f
            setTextColor(Color.parseColor("#155EEF"))
            setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.ic_menu_manage, 0, 0, 0)
            // Index 0 of the relative drawables is the start drawable set on the line above; it
            // gets the same tint as the text.
            compoundDrawablesRelative[0]?.setTint(Color.parseColor("#155EEF"))
            compoundDrawablePadding = (8 * density).toInt()
            setPadding(
                (14 * density).toInt(),
                (10 * density).toInt(),
                (14 * density).toInt(),
                (10 * density).toInt()
            )
            minHeight = (44 * density).toInt()
            minWidth = (112 * density).toInt()
            elevation = 6f
            background = createSettingsButtonBackground()

            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                topMargin = (30 * density).toInt()
                marginStart = (18 * density).toInt()
            }

            setOnClickListener { handleSettingsTap() }
        }

        // Starts hidden. showSettingsHint makes it visible, and hideSettingsHint or its own
        // timeout hides it again.
        val hintView = TextView(this).apply {
            visibility = View.GONE
            textSize = 12f
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTextColor(Color.parseColor("#155EEF"))
            setPadding(
                (12 * density).toInt(),
                (6 * density).toInt(),
                (12 * density).toInt(),
                (6 * density).toInt()
            )
            background = createSettingsHintBackground()
            elevation = 4f
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = (96 * density).toInt()
                marginStart = (24 * density).toInt()
                marginEnd = (24 * density).toInt()
            }
        }
        settingsHintView = hintView

        // Views added later draw on top, so the WebView must come first to leave the button and
        // hint above it.
        rootLayout.addView(webView)
        rootLayout.addView(settingsButton)
        rootLayout.addView(hintView)

        setContentView(rootLayout)
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, kioskBackPressedCallback)
    }

    override fun onResume() {
        super.onResume()
        // The page reloads only when the saved URL has changed while the activity was paused, such
        // as after leaving SettingsActivity. Otherwise the page and its state stay as they were.
        val latestUrl = getConfiguredKioskUrl()
        if (latestUrl != currentKioskUrl) {
            currentKioskUrl = latestUrl
            loadKioskUrlNoCache(currentKioskUrl)
        }
        val configuredKioskEnabled = getConfiguredKioskModeEnabled()
        // setKioskModeEnabled runs only on a real change because it also writes the preference.
        // Otherwise the current state is applied again, since bars and lock task may have changed
        // while the activity was away.
        if (configuredKioskEnabled != kioskModeEnabled) {
            setKioskModeEnabled(configuredKioskEnabled)
        } else {
            applyKioskModeState()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Dialogs, the keyboard or a swipe can bring the bars back. They are hidden again when the
        // window gets focus back.
        if (hasFocus && isKioskModeEnabled()) {
            enableImmersiveMode()
        }
    }

    override fun onDestroy() {
        // Pending retries and hint timeouts are removed first, so nothing posted can touch the
        // WebView or hint after destroy.
        cancelReloadRetry()
        settingsHintHandler.removeCallbacksAndMessages(null)
        settingsHintView = null
        // Safe cleanup to avoid leaks on activity recreation / app exit.
        webView.loadUrl("about:blank")
        webView.stopLoading()
        webView.destroy()

        // An older instance destroyed after a newer one was created must not clear the newer
        // reference.
        if (currentInstance === this) {
            currentInstance = null
        }
        super.onDestroy()
    }

    /**
     * Hide the status bar and navigation bar; a swipe only reveals them transiently.
     */
    @Suppress("DEPRECATION")
    private fun enableImmersiveMode() {
        // The hide request and the swipe behavior both go through the compat controller for this
        // window.
        val controller = WindowCompat.getInsetsController(window, window.decorView)

        // Hide both status and navigation bars
        controller?.let {
            it.hide(WindowInsetsCompat.Type.systemBars())
             // Allow user to temporarily reveal bars with swipe, but auto-hide again
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    @Suppress("DEPRECATION")
    private fun disableImmersiveMode() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun tryStartLockTaskMode() {
        try {
            // Whether the task gets pinned depends on device policy; both failures are swallowed
            // and the app keeps running unpinned.
            startLockTask()
        } catch (_: SecurityException) {
            // Lock task mode is optional; immersive mode still works.
        } catch (_: IllegalArgumentException) {
            // No-op for unsupported devices/environments.
        }
    }

    private fun stopLockTaskMode() {
        try {
            // Used when kiosk mode is turned off; both failures are swallowed and the app keeps
            // running.
            stopLockTask()
        } catch (_: IllegalStateException) {
            // Ignore when lock task mode is not active.
        } catch (_: SecurityException) {
            // Keep app running even if policy blocks stopping lock task mode.
        }
    }

    private fun applyKioskModeState() {
        // In kiosk mode the content is laid out under the hidden system bars, so the WebView fills
        // the whole screen. Otherwise it sits between them.
        val decorFitsSystemBars = !isKioskModeEnabled()
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemBars)

        if (isKioskModeEnabled()) {
            enableImmersiveMode()
            tryStartLockTaskMode()
        } else {
            disableImmersiveMode()
            stopLockTaskMode()
        }
    }

    /**
     * Public so code outside the activity can switch kiosk mode. It may run on any thread: the
     * flag and preference change right away, and the window changes always happen on the UI
     * thread. Returns the flag as just set.
     */
    fun setKioskModeEnabled(enabled: Boolean): Boolean {
        kioskModeEnabled = enabled
        getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(AppConfig.KEY_KIOSK_ENABLED, enabled)
            .apply()
        // Applied directly on the main thread so the change is visible as soon as this returns;
        // other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyKioskModeState()
        } else {
            runOnUiThread { applyKioskModeState() }
        }
        return kioskModeEnabled
    }

    /**
     * Finishes the whole task through the companion helper rather than just this activity.
     */
    fun exitApp() {
        closeApp(this)
    }

    private fun isKioskModeEnabled(): Boolean {
        return kioskModeEnabled
    }

    /**
     * removeCallbacks before postDelayed keeps at most one retry pending. Repeated failures push
     * the next reload back to a full RETRY_INTERVAL_MS after the latest one.
     */
    private fun scheduleReloadRetry() {
        shouldRetryPageLoad = true
        retryHandler.removeCallbacks(retryRunnable)
        retryHandler.postDelayed(retryRunnable, RETRY_INTERVAL_MS)
    }

    /**
     * Returns true when the reload ran or was posted. Off the main thread it is only posted, so an
     * error thrown while loading is not reflected in the result.
     */
    fun refreshPage(): Boolean {
        return runCatching {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                loadKioskUrlNoCache(currentKioskUrl)
            } else {
                runOnUiThread { loadKioskUrlNoCache(currentKioskUrl) }
            }
        }.onFailure { throwable ->
            Log.e(TAG, "refreshPage failed", throwable)
        }.isSuccess
    }

    /**
     * Clearing the cache first makes each reload, manual or retry, fetch a fresh copy of the page.
     */
    private fun loadKioskUrlNoCache(url: String) {
        webView.clearCache(true)
        webView.loadUrl(url)
    }

    /**
     * Example: taps at 0, 500 and 900 ms count 1, 2, 3, and the third refreshes the page. Reaching
     * 5 (remaining 5) shows the hint, and the tenth tap resets the count and opens the password
     * dialog. A gap over 1200 ms at any point makes the next tap count as 1.
     */
    private fun handleSettingsTap() {
        val now = SystemClock.elapsedRealtime()
        // The gap is measured from the previous tap, not from the first one, so a steady series of
        // taps can go on as long as each follows within the window.
        if (now - lastSettingsTapAt > SETTINGS_TAP_WINDOW_MS) {
            settingsTapCount = 0
        }
        lastSettingsTapAt = now
        settingsTapCount += 1

        // Equality makes the refresh happen once per series, on the third tap only.
        if (settingsTapCount == SETTINGS_TAP_REFRESH_TRIGGER_COUNT) {
            refreshPage()
        }

        if (settingsTapCount >= SETTINGS_TAP_REQUIRED_COUNT) {
            settingsTapCount = 0
            showSettingsPasswordDialog()
        } else {
            val remaining = SETTINGS_TAP_REQUIRED_COUNT - settingsTapCount
            // Hint appears from the fifth tap through the ninth (remaining 5 down to 1). Fewer
            // taps keep it hidden.
            if (remaining <= SETTINGS_TAP_PROGRESS_HINT_START_AT) {
                showSettingsHint("还差 $remaining 次即可进入 Settings")
            } else {
                hideSettingsHint()
            }
        }
    }

    /**
     * Earlier timeouts are removed first, so each new tap restarts the full visible time instead
     * of an old timer hiding the new message.
     */
    private fun showSettingsHint(message: String) {
        settingsHintHandler.removeCallbacksAndMessages(null)
        settingsHintView?.apply {
            text = message
            visibility = View.VISIBLE
            alpha = 1f
            settingsHintHandler.postDelayed({
                hideSettingsHint()
            }, SETTINGS_TAP_HINT_VISIBLE_MS)
        }
    }

    /**
     * Also removes the pending timeout, so a hidden hint leaves no stray callback behind.
     */
    private fun hideSettingsHint() {
        settingsHintHandler.removeCallbacksAndMessages(null)
        settingsHintView?.visibility = View.GONE
    }

    /**
     * Stops the retry loop. Clearing the flag also stops a runnable already taken off the queue
     * from reloading.
     */
    private fun cancelReloadRetry() {
        shouldRetryPageLoad = false
        retryHandler.removeCallbacks(retryRunnable)
    }

    private fun createSettingsButtonBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A radius much larger than half the button's height gives fully round ends, a pill
            // shape.
            cornerRadius = 999f
            setColor(Color.parseColor("#F5F9FF"))
            // The 1 dp stroke is kept to at least 1 px. On a density of 0.75, 1 × 0.75 truncates
            // to 0 and becomes 1. The 8-digit color puts alpha first, so the stroke is a
            // see-through form of the text color.
            setStroke(
                (1 * resources.displayMetrics.density).toInt().coerceAtLeast(1),
                Color.parseColor("#4D155EEF")
            )
        }
    }

    /**
     * Same pill shape and stroke as the button, with a lighter fill for the hint label.
     */
    private fun createSettingsHintBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 999f
            setColor(Color.parseColor("#E7F0FF"))
            setStroke(
                (1 * resources.displayMetrics.density).toInt().coerceAtLeast(1),
                Color.parseColor("#4D155EEF")
            )
        }
    }

    /**
     * Builds the kiosk URL from the saved client, the saved test URL and AppConfig. A saved full
     * URL from the older format is turned into a client once.
     */
    private fun getConfiguredKioskUrl(): String {
        val prefs = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE)
        // A missing, empty or blank test URL falls back to the default. Trimming means "  " also
        // counts as blank.
        val testUrl = prefs.getString(AppConfig.KEY_TEST_URL, AppConfig.DEFAULT_TEST_URL)
            ?.trim()
            .orEmpty()
            .ifBlank { AppConfig.DEFAULT_TEST_URL }
        // A saved client wins over everything else. When none is saved, the older key is tried
        // next.
        val client = prefs.getString(AppConfig.KEY_CLIENT, null)?.trim().orEmpty()
        if (client.isNotBlank()) {
            return AppConfig.buildKioskUrl(client, testUrl)
        }

        // Migration from old saved full URL format.
        val migratedFromKioskUrl = prefs.getString(AppConfig.LEGACY_KEY_KIOSK_URL, null)?.trim().orEmpty()
        // The extracted client is saved and the old key removed together, so this migration runs
        // only once. Later calls take the client branch above.
        if (migratedFromKioskUrl.isNotBlank()) {
            val extractedClient = extractClientFromUrl(migratedFromKioskUrl)
            prefs.edit()
                .putString(AppConfig.KEY_CLIENT, extractedClient)
                .remove(AppConfig.LEGACY_KEY_KIOSK_URL)
                .apply()
            return AppConfig.buildKioskUrl(extractedClient, testUrl)
        }

        // No client and no old URL saved: the default client is used.
        return AppConfig.buildKioskUrl(AppConfig.DEFAULT_CLIENT, testUrl)
    }

    private fun getConfiguredKioskModeEnabled(): Boolean {
        val prefs = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE)
        // Checking contains first makes a stored false win. The AppConfig default applies only
        // when nothing has been saved.
        if (prefs.contains(AppConfig.KEY_KIOSK_ENABLED)) {
            return prefs.getBoolean(AppConfig.KEY_KIOSK_ENABLED, AppConfig.defaultKioskEnabled(this))
        }
        return AppConfig.defaultKioskEnabled(this)
    }

    /**
     * Builds the dialog views in code and wires three ways to submit: the Confirm button, the IME
     * Done action and the Enter key.
     */
    private fun showSettingsPasswordDialog() {
        val input = EditText(this).apply {
            hint = "Enter 6-digit password"
            setSingleLine(true)
            // Numeric keypad with masked digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
            setImeActionLabel("Confirm", EditorInfo.IME_ACTION_DONE)
            textSize = 16f
            setTextColor(Color.parseColor("#102A43"))
            setHintTextColor(Color.parseColor("#8A97A8"))
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = createPasswordFieldBackground()
            compoundDrawablePadding = dp(10)
            setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.ic_lock_lock, 0, 0, 0)
            compoundDrawablesRelative[0]?.setTint(Color.parseColor("#155EEF"))
        }

        val titleView = TextView(this).apply {
            text = "Settings Access"
            textSize = 20f
            setTextColor(Color.parseColor("#102A43"))
            setTypeface(typeface, Typeface.BOLD)
        }

        val subtitleView = TextView(this).apply {
            text = "Enter the password to open the native settings page."
            textSize = 13f
            setTextColor(Color.parseColor("#51657F"))
            setLineSpacing(0f, 1.1f)
        }

        val lockBadge = TextView(this).apply {
            text = "Secure entry"
            textSize = 12f
            setTextColor(Color.parseColor("#155EEF"))
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = createBadgeBackground()
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = createPasswordDialogBackground()
            // dp is converted to px before use, because elevation is in pixels.
            elevation = dp(8).toFloat()
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Round 36 dp icon badge at the top of the card; the oval background comes from
            // createIconCircleBackground.
            addView(TextView(this@MainActivity).apply {
                text = "⚙"
                textSize = 18f
                setTextColor(Color.parseColor("#155EEF"))
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(2))
                background = createIconCircleBackground()
            }, LinearLayout.LayoutParams(dp(36), dp(36)).apply {
                bottomMargin = dp(14)
            })
            addView(lockBadge, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(4)
            })
            addView(titleView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(10)
            })
            addView(subtitleView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(6)
            })
            addView(input, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(16)
            })
        }

        // Confirm passes the dialog to submitPassword. Cancel only dismisses, so the tap count,
        // already reset on the tenth tap, must be built up again.
        val dialog = AlertDialog.Builder(this)
            .setView(content)
            .setPositiveButton("Confirm") { dialogInterface, _ ->
                submitPassword(input, dialogInterface as AlertDialog)
            }
            .setNegativeButton("Cancel") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .create()

        // The window and buttons exist only once the dialog is shown, so styling and input
        // listeners are set here.
        dialog.setOnShowListener {
            // A transparent window background lets the card's rounded white drawable show as the
            // visible dialog.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#155EEF"))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#51657F"))
            input.setOnEditorActionListener { _, actionId, event ->
                val isDoneAction = actionId == EditorInfo.IME_ACTION_DONE
                // IME actions may come with a null event, so the Enter check is null-safe and only
                // the key release counts.
                val isEnterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
                if (isDoneAction || isEnterKey) {
                    submitPassword(input, dialog)
                    true
                } else {
                    false
                }
            }
            // A hardware or keyboard Enter may bypass the editor action listener; this catches its
            // key release as well.
            input.setOnKeyListener { _, keyCode, event ->
                val isEnterKey = keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
                if (isEnterKey) {
                    submitPassword(input, dialog)
                    true
                } else {
                    false
                }
            }
            input.requestFocus()
            // Posted so the keyboard request runs after focus has been taken and the view is
            // attached to the shown window.
            input.post {
                val imm = getSystemService(InputMethodManager::class.java)
                imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        dialog.show()
    }

    /**
     * Input is trimmed before comparing, so leading or trailing spaces still match. The dialog
     * closes in both cases, so a wrong entry means starting the tap series again.
     */
    private fun submitPassword(input: EditText, dialog: AlertDialog) {
        val password = input.text?.toString()?.trim().orEmpty()
        if (password == SETTINGS_PASSWORD) {
            startActivity(Intent(this, SettingsActivity::class.java))
        } else {
            Toast.makeText(this, "Invalid password", Toast.LENGTH_SHORT).show()
        }
        dialog.dismiss()
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, dp(16) is 32 px on a density
     * of 2.0, and on 1.5 dp(1) is 1 px.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    private fun createPasswordDialogBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(24).toFloat()
            setColor(Color.WHITE)
            setStroke(dp(1), Color.parseColor("#E3EAF4"))
        }
    }

    private fun createPasswordFieldBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(18).toFloat()
            setColor(Color.parseColor("#F7FAFF"))
            setStroke(dp(1), Color.parseColor("#D7E3F3"))
        }
    }

    private fun createBadgeBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Converted to pixels, so the radius is always far above half the badge height and the
            // ends are fully round.
            cornerRadius = dp(999).toFloat()
            setColor(Color.parseColor("#E7F0FF"))
        }
    }

    private fun createIconCircleBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#EAF2FF"))
        }
    }

    /**
     * Takes the client from an older saved full URL. The case-insensitive pattern captures the
     * letters, digits and hyphens after "so-" in the host, so a host starting "so-Cafe-1" gives
     * "cafe-1".
     */
    private fun extractClientFromUrl(url: String): String {
        val regex = Regex(
            pattern = "https?://so-([a-z0-9-]+)\\.selforder\\.example/?",
            option = RegexOption.IGNORE_CASE
        )
        val match = regex.find(url)
        // When the pattern does not match, the default client is returned, so migration always
        // stores some client.
        return match?.groupValues?.get(1)?.lowercase() ?: AppConfig.DEFAULT_CLIENT
    }
}
