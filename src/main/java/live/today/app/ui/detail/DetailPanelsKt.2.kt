package live.today.app.ui.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

// Pressable square that shows an icon.
@Composable
private fun NavSquare(icon: TodayIcon, contentDescription: String, onClick: () -> Unit) {
    // The 44dp box makes the tap area larger than the 18dp icon, and the label goes to pressClick
    // rather than Icon, so it covers the whole square.
    Box(
        Modifier.focusRing().size(44.dp).pressClick(contentDescription = contentDescription, pressedScale = 0.92f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, tint = Today.colors.ink2, size = 18.dp) }
}
