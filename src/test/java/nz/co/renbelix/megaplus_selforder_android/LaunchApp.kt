/*
 * Runs as a JUnit test but acts as a launcher. It reads the test_url system property, falls back
 * to LOOPBACK_TEST_URL, starts the app through launchApp, and prints the loaded URL and whether
 * lock task mode is active.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.app.ActivityManager
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: launches the app in Robolectric as the launcher does, with
 * "test_url" pointed at a loopback address (-Dtest_url=...), and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val activity = launchApp(System.getProperty("test_url") ?: LOOPBACK_TEST_URL).get()
        println("Loaded URL: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Kiosk mode: ${if (lockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) "on" else "off"}")
    }
}
