/*
 * Defines the app's only color scheme, a light Material 3 one, and the wrapper that applies it to
 * composable content, along with three standalone status colors. Roles not listed keep the
 * lightColorScheme defaults.
 */
package cn.obvonex.fabric.inspection.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val successGreen = Color(0xFF2E7D32)
val infoBlue = Color(0xFF1976D2)
val warningOrange = Color(0xFFEF6C00)

private val LightColors = lightColorScheme(
    primary = Color(0xFF1F5FAD),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3FF),
    onPrimaryContainer = Color(0xFF001B3E),
    secondary = Color(0xFF4F6178),
    background = Color(0xFFF5F7FA),
    surface = Color.White,
    error = Color(0xFFC62828),
)

@Composable
fun JennyFabricInspectionTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
