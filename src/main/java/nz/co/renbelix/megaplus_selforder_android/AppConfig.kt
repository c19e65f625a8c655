/*
 * Holds the preference keys and defaults for the app's settings, and turns a client name into the
 * kiosk URL.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.content.Context
import android.content.pm.ApplicationInfo

object AppConfig {
    const val PREFS_NAME = "app_settings"
    const val KEY_KIOSK_ENABLED = "kiosk_enabled"
    const val KEY_CLIENT = "client"
    const val KEY_TEST_URL = "test_url"
    const val LEGACY_KEY_KIOSK_URL = "kiosk_url"
    const val TEST_CLIENT = "test"
    const val DEFAULT_TEST_URL = "http://192.168.2.94:38080"
    const val DEFAULT_CLIENT = TEST_CLIENT

    /**
     * True only when the build lacks FLAG_DEBUGGABLE, so kiosk mode defaults on for release builds
     * and off for debuggable ones.
     */
    fun defaultKioskEnabled(context: Context): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0
    }

    fun buildKioskUrl(client: String, testUrl: String = DEFAULT_TEST_URL): String {
        // The client is trimmed and lowercased first, so " Test " selects the test URL and any
        // other name fills the per-client host.
        val normalizedClient = client.trim().lowercase()
        return if (normalizedClient == TEST_CLIENT) {
            testUrl.trim()
        } else {
            "https://so-$normalizedClient.selforder.example/"
        }
    }
}
