/*
 * Holds the settings screen's palette and three Compose building blocks: a bordered white card
 * with a title and subtitle, a fully rounded status pill, and a full-width action button. The
 * color values feed settingsColorScheme, which maps them onto a Material 3 light scheme.
 * SettingsCard also uses them directly, so its colors hold even outside that theme. Text styles
 * still come from MaterialTheme.typography, so sizes follow whatever theme surrounds the call.
 */
package nz.co.renbelix.megaplus_selforder_android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 设置页的配色与通用组件，沿用 MainActivity 对话框的品牌蓝和白色圆角卡片风格。
 */
val BrandBlue = Color(0xFF155EEF)
val TextPrimary = Color(0xFF102A43)
val TextSecondary = Color(0xFF51657F)
val DangerRed = Color(0xFFB42318)
/**
 * Private, so outside this file the border color is reachable only as the scheme's outline slot.
 */
private val CardBorder = Color(0xFFE3EAF4)

/**
 * Builds a new scheme on every call. Any slot not listed here keeps lightColorScheme's default
 * value.
 */
fun settingsColorScheme(): ColorScheme = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    background = Color.White,
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    outline = CardBorder,
    error = DangerRed,
)

/**
 * Title, subtitle and then the caller's content share one Column with 12 dp between every child.
 * Because content runs in that ColumnScope, its children join the same spacing instead of getting
 * a column of their own.
 */
@Composable
fun SettingsCard(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        border = BorderStroke(1.dp, CardBorder),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = subtitle,
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            content()
        }
    }
}

@Composable
fun StatusPill(
    text: String,
    containerColor: Color,
    contentColor: Color,
) {
    // A 999 dp corner radius is larger than half of any pill this text produces, and Compose
    // clamps corners to half the size, so both ends are always fully round.
    Surface(shape = RoundedCornerShape(999.dp), color = containerColor) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = contentColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun LargeActionButton(
    label: String,
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color,
    outlineBorder: BorderStroke? = null,
) {
    // The height is fixed at 52 dp whatever the label. outlineBorder defaults to null, which draws
    // no stroke; passing one adds a stroke around the filled shape and keeps the given container
    // color.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        border = outlineBorder,
    ) {
        Text(text = label, fontWeight = FontWeight.SemiBold)
    }
}
