/*
 * Drives SettingsActivity the way a user reaches it: from a launched MainActivity through the
 * password dialog. It reads the Compose UI through the semantics tree rather than a Compose test
 * rule. Helpers find nodes by text, toggle state or editable text, invoke their semantics actions
 * directly, and then idle the looper so recomposition and toasts settle. The tests check that
 * saving the client and toggling kiosk mode write the shared preferences and act on the running
 * MainActivity.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.app.ActivityManager
import android.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /** Opens the settings screen from the app's start: ten quick taps, then the password. */
    private fun openSettings(main: MainActivity): SettingsActivity {
        val (dialog, input) = main.openPasswordDialog()
        input.setText("110119")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Robolectric records started activities but does not launch them, so the recorded intent
        // is built here by hand. idleFor(100) lets the first composition run.
        val intent = shadowOf(main.application).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        idleFor(100)
        return settings
    }

    private fun SettingsActivity.nodes(): List<SemanticsNode> {
        // The Compose host view implements ViewRootForTest, and its semanticsOwner exposes every
        // node. Merging folds child text into clickable parents, so a button node carries its
        // label.
        val root = findView(android.view.View::class.java) { it is ViewRootForTest } as ViewRootForTest
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    /**
     * Text holds a list of merged children, while EditableText is a single value. Joining them
     * lets text fields match as well.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    private fun SettingsActivity.texts() = nodes().flatMap { it.texts() }

    /**
     * Takes the first node in tree order whose texts include the exact string, and throws if none
     * does.
     */
    private fun SettingsActivity.node(text: String) = nodes().first { text in it.texts() }

    private fun SettingsActivity.click(text: String) {
        // The !! throws if the node's click action has no handler, so a missing button fails
        // loudly.
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        idleFor(100)
    }

    private fun SettingsActivity.toggleKiosk() {
        // The first toggleable node is taken as the kiosk switch, so another toggle placed before
        // it would redirect this helper.
        nodes().first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idleFor(100)
    }

    private fun SettingsActivity.typeClient(text: String) {
        // Likewise, the first node that accepts SetText is taken as the client field.
        nodes().first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idleFor(100)
    }

    @Test
    fun saveStoresTheClientAndMainLoadsItsPage() {
        val controller: ActivityController<MainActivity> = launchApp()
        val settings = openSettings(controller.get())
        // With no client stored, the screen shows "test", and kiosk shows ON because that is the
        // non-debuggable default.
        assertTrue(settings.texts().containsAll(listOf("Client: test", "Kiosk ON", "Connection", "Kiosk Control", "Actions")))

        // The legacy key is written after the screen opened, to show that Save itself removes it.
        prefs().edit().putString(AppConfig.LEGACY_KEY_KIOSK_URL, "https://so-old.selforder.example/").commit()
        // The surrounding spaces and capitals must be stripped, so the stored client is "acme".
        settings.typeClient("  ACME ")
        settings.click("Save")
        assertEquals("acme", prefs().getString(AppConfig.KEY_CLIENT, null))
        assertFalse(prefs().contains(AppConfig.LEGACY_KEY_KIOSK_URL))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)

        // The pause and resume make MainActivity reload with the newly saved client.
        controller.pause().resume()
        assertEquals("https://so-acme.selforder.example/", shadowOf(controller.get().webView).lastLoadedUrl)
    }

    @Test
    fun aBlankClientIsSavedAsTheDefaultAndShownAsADash() {
        val main = launchApp().get()
        val settings = openSettings(main)
        // A blank client is stored as an empty string. Reopening settings from the same
        // MainActivity then shows it as "-".
        settings.typeClient("   ")
        settings.click("Save")
        assertEquals("Saved as default client", ShadowToast.getTextOfLatestToast())
        assertEquals("", prefs().getString(AppConfig.KEY_CLIENT, null))
        assertTrue("Client: -" in openSettings(main).texts())
    }

    @Test
    fun theKioskSwitchAppliesToTheRunningMainScreenAndIsSaved() {
        val settings = openSettings(launchApp().get())
        // The switch acts on the MainActivity still running underneath, so lock task mode drops at
        // once.
        settings.toggleKiosk()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState())
        assertFalse(prefs().getBoolean(AppConfig.KEY_KIOSK_ENABLED, true))
        assertEquals("Kiosk disabled", ShadowToast.getTextOfLatestToast())
        assertTrue("Kiosk OFF" in settings.texts())

        settings.toggleKiosk()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskModeState())
        assertEquals("Kiosk enabled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exitAppClosesTheTaskAndBackOnlyTheSettingsScreen() {
        val main = launchApp().get()
        val back = openSettings(main)
        // Back finishes only the settings screen, and the task stays locked. Exit App, by
        // contrast, leaves lock task mode.
        back.click("Back")
        assertTrue(back.isFinishing)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskModeState())

        val exit = openSettings(main)
        exit.click("Exit App")
        assertTrue(exit.isFinishing)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState())
    }
}
