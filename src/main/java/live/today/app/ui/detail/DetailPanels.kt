package live.today.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

@Composable
fun PanelLabel(text: String, tight: Boolean = false) {
    Text(
        text,
        color = Today.colors.ink3,
        style = Today.type.meta.copy(fontSize = 12.sp),
        modifier = Modifier.padding(start = 2.dp, top = if (tight) 2.dp else 14.dp, bottom = 6.dp),
    )
}

@Composable
fun TextAction(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Today.colors
    // Order matters: the 44dp minimum height and pressClick come before the padding, so the
    // horizontal padding is part of the pressable area rather than a dead margin around it.
    Box(
        modifier.focusRing().heightIn(min = 44.dp).pressClick(onClick = onClick).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) c.ink else c.ink2,
            fontWeight = if (selected) FontWeight.Medium else null,
            style = Today.type.body.copy(fontSize = 14.5.sp),
        )
    }
}

@Composable
fun Foot(content: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // The hairline sits above the actions, separating them from the panel content.
        Hairline(color = Today.colors.hair)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
