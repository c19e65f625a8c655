/*
 * Builds a Compose settings screen that reads the stored client code and kiosk flag from shared
 * preferences, lets the user edit them, and writes them back. The client text lives only in
 * saveable Compose state until Save trims it, lowercases it, stores it, drops the legacy kiosk URL
 * key and finishes the activity. The kiosk switch works differently: each toggle is persisted at
 * once and pushed to the running MainActivity if one is registered. Exit App hands off to
 * MainActivity.closeApp, and Back simply finishes, discarding any unsaved client edit.
 */
package nz.co.renbelix.megaplus_selforder_android

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 设置页：编辑 client、切换 kiosk 模式、退出 APP 或返回。
 */
class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both starting values are read once, before setContent. On recreation, rememberSaveable
        // restores the edited values instead, so the preferences are not reread after a rotation.
        val prefs = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE)
        // contains() separates a key that was never written from one saved as empty. A fresh
        // install shows DEFAULT_CLIENT. A stored blank, which Save writes for an empty field, or a
        // null string shows as empty text rather than the default. A stored "  abc " shows as
        // "abc".
        val currentClient = if (prefs.contains(AppConfig.KEY_CLIENT)) {
            prefs.getString(AppConfig.KEY_CLIENT, null)?.trim().orEmpty()
        } else {
            AppConfig.DEFAULT_CLIENT
        }
        // The kiosk flag falls back to the config default when the key is absent, as resolved by
        // getConfiguredKioskEnabled below.
        val currentKioskEnabled = getConfiguredKioskEnabled(prefs)

        setContent {
            // This holds the text field's edits and is written to preferences only by the Save
            // button. Back and Exit App leave the stored client unchanged.
            var clientValue by rememberSaveable { mutableStateOf(currentClient) }
            // This mirrors the switch position. Unlike clientValue, every change to it is also
            // written to preferences inside onCheckedChange, so this state and the stored value
            // stay in step.
            var kioskEnabled by rememberSaveable { mutableStateOf(currentKioskEnabled) }

            MaterialTheme(colorScheme = settingsColorScheme()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFFF2F7FF),
                                    Color(0xFFF9FBFF),
                                    Color.White
                                )
                            )
                        )
                ) {
                    // This translucent circle and the next one are declared before the Column in
                    // the same Box, so they are drawn behind the scrolling content.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = 16.dp)
                            .size(220.dp)
                            .background(
                                color = Color(0x1A155EEF),
                                shape = CircleShape
                            )
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 16.dp, bottom = 40.dp)
                            .size(180.dp)
                            .background(
                                color = Color(0x1A7C3AED),
                                shape = CircleShape
                            )
                    )

                    // The status and navigation bar paddings come before verticalScroll, so the
                    // insets stay fixed while only the content scrolls. The trailing padding sits
                    // inside the scrolled area.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                            .navigationBarsPadding()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // This is the header card. Its status pills read the live Compose state,
                        // so they update while the user types or toggles, before anything is
                        // saved.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(28.dp),
                            color = Color.White.copy(alpha = 0.96f),
                            tonalElevation = 3.dp,
                            shadowElevation = 8.dp
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = "ACME ORDER",
                                    color = BrandBlue,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                Text(
                                    text = "Settings",
                                    color = TextPrimary,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.headlineMedium
                                )
                                Text(
                                    text = "门店设置、Kiosk 控制和退出入口都在这里。",
                                    color = TextSecondary,
                                    style = MaterialTheme.typography.bodyMedium
                                )

                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // This shows the unsaved text as typed, without trimming or
                                    // lowercasing. A blank or whitespace-only value shows "-".
                                    StatusPill(
                                        text = "Client: ${clientValue.ifBlank { "-" }}",
                                        containerColor = Color(0xFFE7F0FF),
                                        contentColor = BrandBlue,
                                    )
                                    // The label and both colours switch together on the same
                                    // kioskEnabled value, so the pill always matches the switch
                                    // below.
                                    StatusPill(
                                        text = if (kioskEnabled) "Kiosk ON" else "Kiosk OFF",
                                        containerColor = if (kioskEnabled) Color(0xFFE9F9EF) else Color(0xFFFDECEC),
                                        contentColor = if (kioskEnabled) Color(0xFF1A7F37) else Color(0xFFB42318),
                                    )
                                }
                            }
                        }

                        SettingsCard(
                            title = "Connection",
                            subtitle = "调整 WebView 当前使用的 client。",
                        ) {
                            // Input is accepted unfiltered here. Normalisation happens only on
                            // Save, so mixed case and surrounding spaces remain visible until
                            // then.
                            OutlinedTextField(
                                value = clientValue,
                                onValueChange = { clientValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Client") },
                                placeholder = { Text("Client code") },
                                singleLine = true,
                                shape = RoundedCornerShape(18.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    cursorColor = BrandBlue,
                                    focusedBorderColor = BrandBlue,
                                    focusedLabelColor = BrandBlue
                                )
                            )

                            Text(
                                text = "保存后会回到主页面并重新加载对应地址。",
                                color = TextSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        SettingsCard(
                            title = "Kiosk Control",
                            subtitle = "即时切换 kiosk 模式，方便调试或门店锁定。",
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = if (kioskEnabled) "Kiosk enabled" else "Kiosk disabled",
                                        color = TextPrimary,
                                        fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        text = if (kioskEnabled) {
                                            "当前会隐藏系统栏并拦截返回键。"
                                        } else {
                                            "当前会恢复系统栏和正常返回行为。"
                                        },
                                        color = TextSecondary,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                Spacer(modifier = Modifier.width(16.dp))
                                // Each toggle writes the flag with apply(), which updates the
                                // in-memory preferences immediately and writes to disk
                                // asynchronously. It then calls setKioskModeEnabled on
                                // MainActivity.currentInstance. When that instance is null, only
                                // the stored preference records the change. The toast confirms the
                                // new state. The change survives Back, because it does not depend
                                // on Save.
                                Switch(
                                    checked = kioskEnabled,
                                    onCheckedChange = { enabled ->
                                        kioskEnabled = enabled
                                        prefs.edit().putBoolean(AppConfig.KEY_KIOSK_ENABLED, enabled).apply()
                                        MainActivity.currentInstance?.setKioskModeEnabled(enabled)
                                        Toast.makeText(
                                            this@SettingsActivity,
                                            if (enabled) "Kiosk enabled" else "Kiosk disabled",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = BrandBlue,
                                        uncheckedTrackColor = Color(0xFFC7D2E7),
                                    ),
                                )
                            }
                        }

                        SettingsCard(
                            title = "Actions",
                            subtitle = "保存、退出或返回。",
                        ) {
                            // Save normalises the text, so " Shop1 " is stored as "shop1". A blank
                            // field is stored as an empty string rather than having its key
                            // removed. On the next open, contains() is therefore true and the
                            // field shows empty instead of DEFAULT_CLIENT, while the toast reports
                            // "Saved as default client". The legacy URL key is removed in the same
                            // edit batch. clientValue is then updated before finish(), which
                            // closes this screen and returns to the activity beneath it.
                            LargeActionButton(
                                label = "Save",
                                onClick = {
                                    val newClient = clientValue.trim().lowercase()
                                    prefs.edit()
                                        .putString(AppConfig.KEY_CLIENT, newClient)
                                        .remove(AppConfig.LEGACY_KEY_KIOSK_URL)
                                        .apply()
                                    clientValue = newClient
                                    Toast.makeText(
                                        this@SettingsActivity,
                                        if (newClient.isBlank()) "Saved as default client" else "Saved",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    finish()
                                },
                                containerColor = BrandBlue,
                                contentColor = Color.White
                            )
                            // Exit App does not save the edited client. Only a kiosk change
                            // already made through the switch has been persisted.
                            LargeActionButton(
                                label = "Exit App",
                                onClick = { MainActivity.closeApp(this@SettingsActivity) },
                                containerColor = Color.Transparent,
                                contentColor = DangerRed,
                                outlineBorder = BorderStroke(1.dp, DangerRed.copy(alpha = 0.45f)),
                            )
                            // Back only finishes this activity, so unsaved text in the client
                            // field is lost.
                            LargeActionButton(
                                label = "Back",
                                onClick = { finish() },
                                containerColor = Color.Transparent,
                                contentColor = BrandBlue,
                                outlineBorder = BorderStroke(1.dp, BrandBlue.copy(alpha = 0.35f)),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored flag when the key exists and otherwise returns
     * AppConfig.defaultKioskEnabled(this). Because of the contains() check, the default passed to
     * getBoolean is used only through the else branch, and both paths share the same fallback.
     */
    private fun getConfiguredKioskEnabled(prefs: SharedPreferences): Boolean {
        return if (prefs.contains(AppConfig.KEY_KIOSK_ENABLED)) {
            prefs.getBoolean(AppConfig.KEY_KIOSK_ENABLED, AppConfig.defaultKioskEnabled(this))
        } else {
            AppConfig.defaultKioskEnabled(this)
        }
    }
}
